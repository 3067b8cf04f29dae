package kd.swc.hscs.business.cal.service;

import static kd.swc.hscs.business.cal.SalaryCalWorld.results;
import static kd.swc.hscs.business.cal.SalaryCalWorld.rows;
import static kd.swc.hscs.business.cal.SalaryCalWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Retro recalculation with examples/retrocal.json: the April calculation of person
 * 4100000111 (file 501) finds a retro event of 1 March; March (task 4100009001, person 4100000101,
 * saved base pay 5000.05) is recalculated on a hidden copy with the corrected base pay 5500, and
 * the difference of base pay goes to April's retro pay item 1005, which the gross pay includes.
 */
class RetroServiceTest {
    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/retrocal.json")), "UTF-8"));
    }

    /** The retro result rows as "current person, source person: item from source item (old, new, difference)". */
    @SuppressWarnings("unchecked")
    private static List<String> retroResults(Map<String, Object> out) {
        return rows(out, "hsas_retroresult").stream().flatMap(r -> ((List<Map<String, Object>>) r.get("retroresultent")).stream()
            .map(e -> r.get("curpersonid") + ", " + r.get("srcpersonid") + ": " + e.get("item") + " from " + e.get("srcitem")
                + " (" + plain(e.get("srccalvalue")) + ", " + plain(e.get("retrocalvalue")) + ", " + plain(e.get("diffvalue")) + ")")).toList();
    }

    private static String plain(Object amount) {
        return new BigDecimal(String.valueOf(amount)).stripTrailingZeros().toPlainString();
    }

    @Test
    void theMarchDifferenceIsSavedAndPaidWithApril() throws Exception {
        Map<String, Object> out = run(world());
        assertEquals(List.of("4100000111, 4100000101: 1005 from 1001 (5000.05, 5500, 499.95)"), retroResults(out));
        Map<Object, Map<Object, Object>> results = results(out);
        assertEquals("{1001=5500, 1002=550, 1003=250, 1004=6549.95, 1005=499.95}", results.get(4100000111L).toString());
        assertEquals("{1001=5500, 1002=550, 1003=261.9, 1004=6050, 1005=0}", results.get(rows(out, "hsas_retroresult").get(0).get("retropersonid")).toString());
        assertEquals("2", rows(out, "hsas_retroevent").get(0).get("refstatus"));
        assertEquals("1", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) out.get("sql")).get("T_HSAS_CALRECORD")).get(0)).get("FCONTAINRETROCAL"));
    }

    @Test
    void onlyAuditedEarlierPeriodsWithEventsBeforeTheTaskAreRecalculated() throws Exception {
        JSONObject aprilEvent = world();
        aprilEvent.getJSONObject("data").getJSONArray("hsas_retroevent").getJSONObject(0).put("retrodate", "2024-04-02");
        JSONObject notAudited = world();
        notAudited.getJSONObject("data").getJSONArray("hsas_calperson").getJSONObject(0).put("calstatus", "5");
        for (JSONObject world : List.of(aprilEvent, notAudited)) {
            Map<String, Object> out = run(world);
            assertEquals(List.of(), retroResults(out));
            assertEquals("{1001=5500, 1002=550, 1003=250, 1004=6050, 1005=0}", results(out).get(4100000111L).toString());
        }
    }
}
