/*
 * Runs the cost allocation details from examples/costallot.json through Launcher.run, and checks
 * the split and converted amounts along with the status, feedback and record rows. Tests change
 * exchange rates, maximum amounts or calculation entries in the world before running. details
 * reduces each pcs_allotdetail to a sorted "amount/cost amount (quote type)" string, keyed by
 * salary file and set-up constant.
 */
package kd.swc.hscs.business.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** The cost allocation details, started as the cost app starts them, with examples/costallot.json. */
class CostAllotTest {

    @Test
    void detailsSplitEachAmountByTheSetUpAndConvertIt() throws Exception {
        Map<String, Object> out = Launcher.run(world().toJSONString());

        // 1000 at 60/40 and 100 at 33.33 thrice; the last share takes the remainder, cost amounts at 0.14.
        assertEquals("{501_1101=600/84 (0), 501_1102=400/56 (0), 502_1101=33.33/4.67 (0), 502_1102=33.33/4.67 (0), "
            + "502_1103=33.34/4.66 (0)}", details(out).toString());
        // Only salary file 503 gets feedback, of type 3, and it has no detail rows.
        List<Map<String, Object>> feedback = rows(out, "pcs_allotfeedback");
        assertEquals(1, feedback.size());
        assertEquals(503L, ((Map<?, ?>) feedback.get(0).get("salaryfile")).get("id"));
        assertEquals("3", feedback.get(0).get("feedbacktype"));
        // allotstatus follows the order of the person rows: B, B, then A for the person left
        // unallocated.
        assertEquals("[B, B, A]", rows(out, "hsas_calperson").stream().map(p -> p.get("allotstatus")).toList().toString());
        assertEquals("1", rows(out, "pcs_allottask").get(0).get("costtaskstatus"));
        assertEquals(1, rows(out, "pcs_costrecord").get(0).get("failcount"));
    }

    @Test
    void indirectRateAndMaximumAmount() throws Exception {
        JSONObject world = world();
        JSONObject data = world.getJSONObject("data");
        // Only the rate of the cost currency to the calculation currency is kept: 7, so amounts are divided.
        data.getJSONArray("bd_exchangerate").getJSONObject(0).fluentPut("srccurrency", JSON.parseObject("{\"id\": 2}"))
            .fluentPut("tgtcurrency", JSON.parseObject("{\"id\": 1}")).put("exrate", 7);
        // 501's first share is capped at 50 in the cost currency, that is 350 in the calculation currency.
        data.getJSONArray("pcs_costsetuprst").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
            .put("maxmount", 50);
        Map<String, Object> out = Launcher.run(world.toJSONString());

        // 350 / 7 = 50. The remainder 650 / 7 = 92.857 gives 92.86. For 502, 100 / 7 = 14.29, and
        // after 4.76 twice the last share takes 4.77.
        assertEquals("{501_1101=350/50 (1), 501_1102=650/92.86 (1), 502_1101=33.33/4.76 (1), 502_1102=33.33/4.76 (1), "
            + "502_1103=33.34/4.77 (1)}", details(out).toString());
    }

    @Test
    void maximumAmountOnALaterShareTakesItsRateOfTheWholeAmount() throws Exception {
        JSONObject world = world();
        // 502's second share has a maximum that its 33.33 stays under.
        world.getJSONObject("data").getJSONArray("pcs_costsetuprst").getJSONObject(1).getJSONArray("entryentity")
            .getJSONObject(1).put("maxmount", 1000);
        Map<String, Object> out = Launcher.run(world.toJSONString());

        // The cap of 1000 never binds on 33.33, so the result equals the unchanged run.
        assertEquals("{501_1101=600/84 (0), 501_1102=400/56 (0), 502_1101=33.33/4.67 (0), 502_1102=33.33/4.67 (0), "
            + "502_1103=33.34/4.66 (0)}", details(out).toString());
    }

    @Test
    void zeroAmountBesideAProrationEntryMarksThePersonAllocated() throws Exception {
        JSONObject world = world();
        // 501's amount is 0; its table also holds a proration entry, which the allocation skips.
        JSONArray entries = world.getJSONObject("data").getJSONArray("hsas_caltable").getJSONObject(0)
            .getJSONArray("hsas_caltableentry");
        // The zero amount is still counted: the persons' statuses and the failure count match the
        // unchanged run.
        entries.getJSONObject(0).put("calamountvalue", 0);
        // slprorationindex 1 marks the entry the allocation skips, so its 400 is never split.
        entries.add(JSON.parseObject("{\"id\": 112, \"salaryitem\": {\"id\": 201, \"name\": \"Base pay\"}, "
            + "\"calamountvalue\": 400, \"slprorationindex\": 1}"));
        Map<String, Object> out = Launcher.run(world.toJSONString());

        assertEquals("[B, B, A]", rows(out, "hsas_calperson").stream().map(p -> p.get("allotstatus")).toList().toString());
        assertEquals(1, rows(out, "pcs_costrecord").get(0).get("failcount"));
    }

    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/costallot.json"))));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> out, String entity) {
        // An absent entity returns null here, not an empty list.
        return ((Map<String, List<Map<String, Object>>>) out.get("data")).get(entity);
    }

    /** "file_constant" to "amount/cost amount (quote type of the calculation to cost rate)". */
    @SuppressWarnings("unchecked")
    private static Map<String, String> details(Map<String, Object> out) {
        Map<String, String> details = new TreeMap<>();
        for (Map<String, Object> detail : rows(out, "pcs_allotdetail")) {
            // Only the first entry of each detail is read.
            Map<String, Object> entry = ((List<Map<String, Object>>) detail.get("pcs_allotdetailentry")).get(0);
            details.put(((Map<?, ?>) detail.get("salaryfile")).get("id") + "_" + ((Map<?, ?>) detail.get("costsetupconst")).get("id"),
                plain(entry.get("calamount")) + "/" + plain(entry.get("assuamount")) + " (" + detail.get("caexratequotetype") + ")");
        }
        return details;
    }

    private static String plain(Object amount) {
        // Drops trailing zeros, so 600.00 prints as 600 and 4.670 as 4.67.
        return ((BigDecimal) amount).stripTrailingZeros().toPlainString();
    }
}
