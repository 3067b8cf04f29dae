/*
 * Runs salary-slip release and recover end to end through the launcher on the example worlds, then
 * reads the written slips, calculation persons, slip record, notices and errors from the output.
 * Slip content is stored encrypted, so the tests decrypt it with the encrypt type and level kept
 * on each slip row and compare its items per person as "name=value" strings. Some tests first edit
 * the release world: the cache region under CACHE, an extra person without results, or the view's
 * item list. One test reruns the same edited world with the old-view flag set.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;

/** Salary-slip release and recover, run from the start with the example worlds. */
class CalSalarySlipTest {
    /**
     * Cache region of the release world that holds the sync flag, the batches' person lists and
     * the slip view; tests edit it in place.
     */
    private static final String CACHE = "SWC_CAL_SALARY_4100000001";

    /**
     * Parses a world file anew on each call, relative to the working directory, so each test edits
     * its own copy.
     */
    private static JSONObject world(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file))));
    }

    /**
     * The written rows of one entity, or null if the run did not write it.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> out, String entity) {
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("data")).get(entity);
    }

    /**
     * Maps one column to another across an entity's rows; the TreeMap needs keys that are non-null
     * and comparable with each other, a repeated key keeps the last row's value, and Map equality
     * lets it be compared with Map.of.
     */
    private static Map<Object, Object> column(Map<String, Object> out, String entity, String key, String value) {
        Map<Object, Object> map = new TreeMap<>();
        rows(out, entity).forEach(r -> map.put(r.get(key), r.get(value)));
        return map;
    }

    /**
     * Success count, fail count and status of the first slip record, joined as in "3 0 2" so one
     * assertion covers all three.
     */
    private static String counts(Map<String, Object> out) {
        Map<String, Object> record = rows(out, "hsas_calsalarysliprecord").get(0);
        return record.get("successcount") + " " + record.get("failcount") + " " + record.get("salarystatus");
    }

    /**
     * Decrypts the stored slip data with the slip's own encrypt type and level, then parses it as
     * JSON.
     */
    private static JSONObject content(Map<String, Object> slip) {
        return JSON.parseObject(new MultiEncryptNewService(slip.get("encrypttype"), slip.get("encryptlevel"))
            .decrypt((String) slip.get("salaryslipdata")));
    }

    /** Person id to the slip's items as "name=value", in the slip's order. */
    private static Map<Object, String> items(Map<String, Object> out) {
        Map<Object, String> map = new TreeMap<>();
        for (Map<String, Object> slip : rows(out, "hsas_salaryslip")) {
            // A slip without an items array would throw here, since getJSONArray then gives null.
            map.put(slip.get("calpersonid"), content(slip).getJSONArray("items").stream().map(i -> (JSONObject) i)
                .map(i -> i.getString("name") + "=" + i.getString("value")).collect(Collectors.joining(", ")));
        }
        return map;
    }

    @Test
    void releaseGivesEachCalculatedPersonAnEncryptedSlipAndANotice() throws Exception {
        Map<String, Object> out = Launcher.run(world("examples/salaryslip-release.json").toJSONString());
        // Person 4100000103 has no Bonus item, so a slip lists only the items the person has;
        // money shows two decimals and days one.
        assertEquals(Map.of(4100000101L, "Base pay=5000.00, Bonus=500.01, Days worked=21.6, Net pay=4800.00",
            4100000102L, "Base pay=4000.00, Bonus=400.00, Days worked=20.0, Net pay=3900.00",
            4100000103L, "Base pay=6000.00, Days worked=22.0, Net pay=5200.00"), items(out));
        Map<String, Object> slip = rows(out, "hsas_salaryslip").get(0);
        // The stored data does not hold the plain item names, so the content is encrypted before
        // it is saved.
        assertFalse(((String) slip.get("salaryslipdata")).contains("Base pay"));
        // The total keeps two decimals as a string.
        assertEquals("5500.01", content(slip).getString("total"));
        assertEquals("1", slip.get("issend"));
        // Every released person moves to salary status 3.
        assertEquals(Map.of(4100000101L, "3", 4100000102L, "3", 4100000103L, "3"),
            column(out, "hsas_calperson", "id", "salarystatus"));
        // 3 successes, 0 failures, record status 2.
        assertEquals("3 0 2", counts(out));
        // One notice per person, checked by its first user id, 1601 to 1603; sorting removes
        // dependence on notice order.
        assertEquals(List.of("1601", "1602", "1603"), ((List<?>) out.get("notices")).stream()
            .map(n -> String.valueOf(((List<?>) ((Map<?, ?>) n).get("userIds")).get(0))).sorted().collect(Collectors.toList()));
        // The data-mutex entity was written but holds no rows at the end, and the error list is
        // empty.
        assertTrue(rows(out, "hsbp_datamutex").isEmpty());
        assertEquals(List.of(), out.get("errors"));
    }

    @Test
    void recoverClearsTheSlipOfThePersonAndMarksItRecovered() throws Exception {
        Map<String, Object> out = Launcher.run(world("examples/salaryslip-recover.json").toJSONString());
        // Slip 4100000302 is recovered, with issend 3, while slip 4100000301 stays sent with 1.
        assertEquals(Map.of(4100000301L, "1", 4100000302L, "3"), column(out, "hsas_salaryslip", "id", "issend"));
        // get gives null both for a missing key and a null value; the line above shows the key is
        // there, so the data was cleared.
        assertNull(column(out, "hsas_salaryslip", "id", "salaryslipdata").get(4100000302L));
        // Person 4100000102 moves to status 7 and the record ends as 1 success with status 4;
        // recovering sends no notice.
        assertEquals(Map.of(4100000101L, "3", 4100000102L, "7"), column(out, "hsas_calperson", "id", "salarystatus"));
        assertEquals("1 0 4", counts(out));
        assertEquals(List.of(), out.get("notices"));
    }

    @Test
    void personWithoutResultsFailsReleaseWithItsMessageAlsoWhenRunInSync() throws Exception {
        JSONObject world = world("examples/salaryslip-release.json");
        // Adds person 4100000104 with salary status 2 to the same task; the no-results error below
        // shows it has no calculation results.
        world.getJSONObject("data").getJSONArray("hsas_calperson").add(JSON.parseObject(
            "{\"id\": 4100000104, \"caltask\": {\"id\": 4100000021}, \"employee\": {\"id\": 604}, \"salarystatus\": \"2\"}"));
        JSONObject cache = world.getJSONObject("cache").getJSONObject(CACHE);
        // Sets the cache's isSyn flag, so the same failure is checked on the sync path that the
        // test name refers to.
        cache.put("isSyn", true);
        // Putting the person in batch 4100000011's list makes the release try it.
        cache.getJSONObject("calbatch_4100000011").getJSONArray("calPersonIdList").add(4100000104L);
        // Total count goes to 4 in the slip record, the slip batch and the task's slip batch, to
        // match the four persons now tried.
        for (String entity : List.of("hsas_calsalarysliprecord", "hsas_calsalaryslipbatch", "hsas_caltasksalarybatch")) {
            world.getJSONObject("data").getJSONArray(entity).getJSONObject(0).put("totalcount", 4);
        }
        Map<String, Object> out = Launcher.run(world.toJSONString());
        assertEquals(3, rows(out, "hsas_salaryslip").size());
        // The failing person gets status 6 while the others still reach 3, and the record counts 3
        // successes and 1 failure.
        assertEquals("6", column(out, "hsas_calperson", "id", "salarystatus").get(4100000104L));
        assertEquals("3", column(out, "hsas_calperson", "id", "salarystatus").get(4100000101L));
        assertEquals("3 1 2", counts(out));
        assertEquals(1, ((List<?>) out.get("errors")).size());
        // The one error carries the no-results message, and only the three released persons get
        // notices.
        assertTrue(((List<?>) out.get("errors")).get(0).toString().contains("没有核算结果"));
        assertEquals(3, ((List<?>) out.get("notices")).size());
    }

    @Test
    void slipContentFollowsTheViewOrderItsRoundingAndOldViewsHaveNoSummaryViews() throws Exception {
        JSONObject world = world("examples/salaryslip-release.json");
        JSONObject cache = world.getJSONObject("cache").getJSONObject(CACHE);
        // Limits the view to items 1006 and 1001 in that order; since cache points into world, the
        // edit changes the world that is run.
        cache.getJSONObject("calSalarySlipView").put("itemIdList", JSONArray.parseArray("[1006, 1001]"));
        Map<String, Object> out = Launcher.run(world.toJSONString());
        // Only the view's items, in its order; the proration row 2500 of base pay is not the total row.
        assertEquals(Map.of(4100000101L, "Income tax=700.01, Base pay=5000.00", 4100000102L, "Base pay=4000.00",
            4100000103L, "Base pay=6000.00"), items(out));
        JSONObject first = content(rows(out, "hsas_salaryslip").get(0));
        // The first slip's items carry payout false then true, and the slip lists summary view 81.
        assertEquals(List.of(false, true), first.getJSONArray("items").stream()
            .map(i -> ((JSONObject) i).getBoolean("payout")).collect(Collectors.toList()));
        assertEquals(List.of(81), first.getJSONArray("sumviews"));

        // The same world, still with the edited item list, is run again with calIsUseOldView set;
        // its slips then have no sumviews key.
        cache.put("calIsUseOldView", true);
        out = Launcher.run(world.toJSONString());
        assertFalse(content(rows(out, "hsas_salaryslip").get(0)).containsKey("sumviews"));
    }
}
