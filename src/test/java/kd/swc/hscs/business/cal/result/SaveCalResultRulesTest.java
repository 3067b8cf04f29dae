/*
 * Each test reads the savecaldata example through SaveCalWorld, changes one part of it, runs the
 * save and asserts on the rows it returns. The part changed is stored rows, the cached batch, the
 * call message or table data. The batch returned by batch() is the save's input, the message
 * returned by message() carries the calculation type and flags, and "data" holds the stored
 * entities the save reads and writes. Persons 101, 102 and 103 of task 9001 recur throughout, and
 * example() is re-read for every case, so edits never carry over between runs.
 */
package kd.swc.hscs.business.cal.result;

import static kd.swc.hscs.business.cal.result.SaveCalWorld.batch;
import static kd.swc.hscs.business.cal.result.SaveCalWorld.example;
import static kd.swc.hscs.business.cal.result.SaveCalWorld.row;
import static kd.swc.hscs.business.cal.result.SaveCalWorld.rows;
import static kd.swc.hscs.business.cal.result.SaveCalWorld.run;
import static kd.swc.hscs.business.cal.result.SaveCalWorld.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The rules that saving a calculated batch rests on. */
class SaveCalResultRulesTest {

    @Test
    void accumulatorsAddEachSaveOnceAndPreTaxSavesLeaveTheTotals() throws Exception {
        // Person 101 was saved before with 200 in this task: a new save replaces that share.
        JSONObject world = example();
        // The earlier detail row of person 101 for task 9001 holds 200 against accumulator result
        // 5101, so the save has to take that share out before adding the new one.
        world.getJSONObject("data").put("hsas_accdetails", JSON.parseArray("[{\"id\": 1301, \"caltask\": 9001,"
            + " \"calpersonid\": 101, \"accresult\": {\"id\": 5101}, \"currency\": {\"id\": 1}, \"currentvalue\": 200,"
            + " \"updatestatus\": \"2\"}]"));
        Map<String, Object> data = run(world);
        // compareTo ignores scale, so a stored 15300.010 passes as well as 15300.01.
        assertEquals(0, new BigDecimal("15300.01").compareTo((BigDecimal) row(data, "hsas_accresult", "id", 5101L).get("resultvalue")));
        List<Map<String, Object>> details = rows(data, "hsas_accdetails").stream()
            .filter(d -> Long.valueOf(101L).equals(d.get("calpersonid"))).collect(Collectors.toList());
        // Exactly one detail row must remain for person 101, showing that the earlier row was
        // replaced rather than joined by a second one.
        assertEquals(1, details.size());
        assertEquals("2", details.get(0).get("updatestatus"));

        JSONObject preTax = example();
        SaveCalWorld.message(preTax).put("calType", "preTaxCal");
        data = run(preTax);
        // A pre-tax save writes no accumulator result rows, yet the detail row of person 101 still
        // gets update status "1".
        assertTrue(rows(data, "hsas_accresult").isEmpty());
        assertEquals("1", row(data, "hsas_accdetails", "calpersonid", 101L).get("updatestatus"));
        // Without tax calculation a pre-tax save ends at "tax calculated".
        assertEquals("4", row(data, "hsas_calperson", "id", 101L).get("calstatus"));
    }

    @Test
    void eachItemKindIsStoredInItsOwnEntryAndEmptyResultsAreDropped() throws Exception {
        JSONObject world = example();
        // Four plain results are appended: a number, a text and a date, each meant for its own
        // value column, and item 1007 with no calResultValue at all.
        batch(world).getJSONArray("calResultList").addAll(JSON.parseArray("["
            + "{\"calPersonId\": 101, \"salaryItemId\": 1004, \"dataShowType\": \"num\", \"calResultValue\": 3.5},"
            + "{\"calPersonId\": 101, \"salaryItemId\": 1005, \"dataShowType\": \"text\", \"calResultValue\": \"A\"},"
            + "{\"calPersonId\": 101, \"salaryItemId\": 1006, \"dataShowType\": \"date\", \"calResultValue\": \"2024-03-15\"},"
            + "{\"calPersonId\": 101, \"salaryItemId\": 1007, \"dataShowType\": \"amount\"}]"));
        // Items of three kinds are appended: support item 3001, system item 4001 with its period,
        // and business item 2002 with no itemResult.
        batch(world).getJSONArray("calResultItemList").addAll(JSON.parseArray("["
            + "{\"itemEnum\": \"SUPPORTITEM\", \"calPersonId\": 101, \"itemId\": 3001, \"itemResult\": 12.3456789, \"dataShowType\": \"num\"},"
            + "{\"itemEnum\": \"SYSITEM\", \"calPersonId\": 101, \"itemId\": 4001, \"itemResult\": 22, \"dataShowType\": \"num\","
            + " \"startDate\": \"2024-03-01\", \"endDate\": \"2024-03-31\"},"
            + "{\"itemEnum\": \"BIZITEM\", \"calPersonId\": 101, \"itemId\": 2002, \"dataShowType\": \"amount\","
            + " \"startDate\": \"2024-03-01\", \"endDate\": \"2024-03-31\"}]"));
        Map<String, Object> table = row(run(world), "hsas_caltable", "calpersonid", 101L);

        Map<Long, String> nums = values(table, "hsas_caltableentry", "salaryitem", "numvalue");
        assertEquals("3.5", nums.get(1004L));
        assertEquals("A", values(table, "hsas_caltableentry", "salaryitem", "textvalue").get(1005L));
        assertEquals("2024-03-15", values(table, "hsas_caltableentry", "salaryitem", "datevalue").get(1006L));
        // The keys list every row of hsas_caltableentry, whatever its kind, in TreeMap order: the
        // example's 1001 to 1003 plus 1004 to 1006. Item 1007 is absent because its result was
        // empty.
        assertEquals(List.of(1001L, 1002L, 1003L, 1004L, 1005L, 1006L), List.copyOf(nums.keySet()));
        // The support value keeps all seven decimals in spnumvalue.
        assertEquals(Map.of(3001L, "12.3456789"), values(table, "hsas_calspentry", "supportitem", "spnumvalue"));
        assertEquals(Map.of(4001L, "22"), values(table, "hsas_calbcentry", "fetchitem", "bcnumvalue"));
        // Business item 2002 had no result, so only the example's 2001 with 5000 is in the bs
        // entry.
        assertEquals(Map.of(2001L, "5000"), values(table, "hsas_calbsentry", "bizitem", "bscalamountvalue"));
        // The relation entry ties salary item 1001 to business item 2001.
        assertEquals(Map.of(1001L, "2001"), values(table, "hsas_calslbsrelentry", "slitem", "bsitem"));
    }

    @Test
    void failuresEndEveryAffectedPersonFailedAndHandledPersonsAreNotSavedTwice() throws Exception {
        // No result in the cache: the whole batch fails with the cache message.
        JSONObject world = example();
        // Without the cache the save finds no batch result for any person.
        world.remove("cache");
        Map<String, Object> data = run(world);
        for (Long id : List.of(101L, 102L, 103L)) {
            // Each of the three persons ends in calstatus "6" with a detail of fail type "5".
            assertEquals("6", row(data, "hsas_calperson", "id", id).get("calstatus"));
            assertEquals("5", row(data, "hsas_caldetail", "calpersonid", id).get("failtype"));
        }
        assertEquals("缓存中间件出现异常，从缓存中没有获取到计算结果，请联系管理员。",
            row(data, "hsas_caldetail", "calpersonid", 101L).get("failmsg"));

        // A save that throws fails the whole chunk as a save failure and leaves no result table.
        world = example();
        // The test relies on an empty accInfoList making the save throw for the whole chunk.
        batch(world).put("accInfoList", List.of());
        data = run(world);
        assertEquals("6", row(data, "hsas_calperson", "id", 101L).get("calstatus"));
        assertEquals("5", row(data, "hsas_caldetail", "calpersonid", 102L).get("failtype"));
        assertTrue(rows(data, "hsas_caltable").isEmpty());
        // Zero successes and three failures: every person of the chunk counts as failed.
        assertEquals("0 3", rows(data, "hsas_calrecord").get(0).get("sucesscount") + " "
            + rows(data, "hsas_calrecord").get(0).get("failcount"));

        // A person no longer calculating (already saved) is left out of a repeated message.
        world = example();
        // Index 1 is person 102, marked calstatus "5" as if already saved.
        world.getJSONObject("data").getJSONArray("hsas_calperson").getJSONObject(1).put("calstatus", "5");
        data = run(world);
        assertNull(row(data, "hsas_caltable", "calpersonid", 102L));
        // Person 101 succeeds and 103 fails, while the skipped 102 counts in neither total.
        assertEquals("1 1", rows(data, "hsas_calrecord").get(0).get("sucesscount") + " "
            + rows(data, "hsas_calrecord").get(0).get("failcount"));
    }

    @Test
    void resultChecksFlagValuesOutsideTheirLimitsAndGrowthAgainstTheMonthBefore() throws Exception {
        JSONObject world = example();
        // Setting resultcheck on the message makes the save run the result check scheme.
        SaveCalWorld.message(world).put("resultcheck", true);
        JSONObject data = world.getJSONObject("data");
        data.put("hsbs_salaryitem", JSON.parseArray("[{\"id\": 1003, \"calblock\": \"0\"}]"));
        // Scheme 61, for payroll scene 41 and payroll group 31, flags item 1003 above 5000 and,
        // with chaingrowth on, growth above 5 against the previous period.
        data.put("hsas_resultcheckscheme", JSON.parseArray("[{\"id\": 61, \"enable\": \"1\", \"payrollscene\": {\"id\": 41},"
            + " \"payrollgroup\": {\"id\": 31}, \"chaingrowth\": true, \"valueentry\": [{\"itemid\": 1003, \"itemtype\": \"SL\","
            + " \"valuebigger\": 5000, \"chaingrowthbigger\": 5}]}]"));
        // February: person 102's salary file had 4000 net pay, so 4400 is a growth of 10 %.
        data.getJSONArray("hsas_calpayrolltask").add(JSON.parseObject("{\"id\": 9000, \"payrollgroup\": {\"id\": 31},"
            + " \"startdate\": \"2024-02-01\", \"enddate\": \"2024-02-29\"}"));
        // Saved person 91 of February task 9000 shares salary file 502 with person 102, and its
        // table holds 4000 for item 1003 as the growth base.
        data.getJSONArray("hsas_calperson").add(JSON.parseObject("{\"id\": 91, \"caltask\": {\"id\": 9000},"
            + " \"calstatus\": \"5\", \"calresultid\": 9100, \"salaryfile\": {\"id\": 502}}"));
        data.put("hsas_caltable", JSON.parseArray("[{\"id\": 9100, \"calpersonid\": 91, \"caltask\": 9000,"
            + " \"hsas_caltableentry\": [{\"salaryitem\": {\"id\": 1003}, \"calamountvalue\": 4000, \"slprorationindex\": 0}]}]"));
        Map<String, Object> out = run(world);

        List<String> checks = rows(out, "hsas_resultcheckdata").stream()
            .map(r -> r.get("calpersonid") + " " + r.get("checktype") + " " + ((BigDecimal) r.get("checkvalue")).stripTrailingZeros().toPlainString())
            .sorted().collect(Collectors.toList());
        // Person 101's 5500.01 exceeds the 5000 limit (check type 1). For person 102, (4400 −
        // 4000) / 4000 × 100 = 10 is growth above 5 (check type 3). Person 103 has no saved
        // result.
        assertEquals(List.of("101 1 5500.01", "102 3 10"), checks);
        // Two persons were flagged, so the task records two checked persons.
        assertEquals(2, row(out, "hsas_calpayrolltask", "id", 9001L).get("checkpersoncount"));
    }

    @Test
    void afterTaxSaveMatchesSupportItemRowsByProrationIndex() throws Exception {
        // Person 101's table holds support item 3001 in two prorated rows; the after-tax save
        // rewrites the second one.
        JSONObject world = example();
        SaveCalWorld.message(world).put("calType", "afterTaxCal");
        JSONObject data = world.getJSONObject("data");
        // Every person starts at "4", the status the pre-tax save in the first test ends at.
        data.getJSONArray("hsas_calperson").forEach(p -> ((JSONObject) p).put("calstatus", "4"));
        data.getJSONArray("hsas_calperson").getJSONObject(0).put("calresultid", 9101);
        // Both rows hold support item 3001 and differ only in spprorationindex, so item id alone
        // cannot pick the row to rewrite.
        data.put("hsas_caltable", JSON.parseArray("[{\"id\": 9101, \"calpersonid\": 101, \"caltask\": 9001,"
            + " \"hsas_calspentry\": [{\"seq\": 1, \"supportitem\": 3001, \"spprorationindex\": 1, \"spnumvalue\": 1},"
            + " {\"seq\": 2, \"supportitem\": 3001, \"spprorationindex\": 2, \"spnumvalue\": 2}]}]"));
        batch(world).getJSONArray("calResultItemList").add(JSON.parseObject("{\"itemEnum\": \"SUPPORTITEM\","
            + " \"calPersonId\": 101, \"itemId\": 3001, \"prorationIndex\": 2, \"itemResult\": 7, \"dataShowType\": \"num\"}"));
        Map<String, Object> out = run(world);

        // After the after-tax save, person 101 moves from "4" to "5".
        assertEquals("5", row(out, "hsas_calperson", "id", 101L).get("calstatus"));
        Map<String, Object> table = row(out, "hsas_caltable", "id", 9101L);
        // Index 1 keeps 1 and index 2 takes the new 7, so rows are matched on item and proration
        // index together.
        assertEquals(Map.of(1L, "1", 2L, "7"), values(table, "hsas_calspentry", "spprorationindex", "spnumvalue"));
    }
}
