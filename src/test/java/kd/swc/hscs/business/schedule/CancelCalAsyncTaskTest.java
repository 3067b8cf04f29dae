/*
 * Each test runs examples/cancelcal.json through the Launcher: either its own call, a sync cancel
 * of chosen persons, or a stop request. The world is edited first where a test needs a refusal.
 * run turns the output into a JSONObject so that rows can be found by id with row, and results
 * indexes the sync call's per-person answers. assertKept checks that a refused person is left
 * calculated, with its result row still there. Some checks go to the app cache and to
 * TaxPushHelper after the run, and these read state the run left behind.
 */
package kd.swc.hscs.business.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

/** Cancel and stop of a calculation on the calculated task of examples/cancelcal.json. */
class CancelCalAsyncTaskTest {

    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cancelcal.json"))));
    }

    private static JSONObject run(JSONObject world) throws Exception {
        // The output is written as JSON and parsed back, so every nested value can be read as a
        // JSONObject or JSONArray.
        return JSON.parseObject(JSON.toJSONString(Launcher.run(world.toJSONString())));
    }

    private static void callSync(JSONObject world, Long... personIds) {
        // syncCancelCal gets task 9001, record 8002, the person ids and the type "cancelcal";
        // fastjson accepts the single quotes.
        world.put("call", JSON.parseObject("{'class': 'kd.swc.hscs.business.schedule.CancelCalAsyncTask',"
            + " 'method': 'syncCancelCal', 'args': [9001, 8002, " + JSON.toJSONString(personIds) + ", 'cancelcal']}"));
    }

    private static JSONObject row(JSONObject out, String entity, long id) {
        // The result is null both when the entity was not written and when no row has the id.
        JSONArray rows = out.getJSONObject("data").getJSONArray(entity);
        return rows == null ? null
            : rows.stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    private static JSONObject data(JSONObject world, String entity, long id) {
        // This reads the input world, and get() throws if the row is not in the example data.
        return world.getJSONObject("data").getJSONArray(entity).stream().map(JSONObject.class::cast)
            .filter(r -> r.getLongValue("id") == id).findFirst().get();
    }

    /** Person id -> result map (calPersonId, success, message) of the sync call. */
    private static Map<Long, JSONObject> results(JSONObject out) {
        // toMap throws if two answers share a calPersonId.
        return out.getJSONArray("return").stream().map(JSONObject.class::cast)
            .collect(Collectors.toMap(r -> r.getLong("calPersonId"), r -> r));
    }

    /** The person is still calculated and its result row is there (unwritten entities are not listed). */
    private static void assertKept(JSONObject out, long personId, long calTableId) {
        assertEquals("5", row(out, "hsas_calperson", personId).getString("calstatus"));
        // The calc table counts as kept if it was not written at all or still holds the row.
        assertTrue(out.getJSONObject("data").get("hsas_caltable") == null || row(out, "hsas_caltable", calTableId) != null);
    }

    @Test
    void cancelsTwoOfThreePersonsInBatchesOnThePool() throws Exception {
        // The unedited world runs its own call, which cancels 101 and 102 on the pool and leaves
        // 103 alone.
        JSONObject out = run(world());
        assertEquals(List.of(), out.getJSONArray("errors"));
        // Related rows sit at fixed offsets from the person id; for 101 that is calc table 3001,
        // salary result 4001, accumulator detail 5201 and time record 6001.
        for (long id : new long[] {101, 102}) {
            JSONObject person = row(out, "hsas_calperson", id);
            assertEquals("0", person.getString("calstatus"));
            assertNull(person.get("calresultid"));
            assertNull(row(out, "hsas_caltable", id + 2900));
            assertNull(row(out, "hsas_salaryresult", id + 3900));
            assertNull(row(out, "hsas_accdetails", id + 5100));
            // The time record stays, but its first scene no longer names a current period.
            assertNull(row(out, "hsas_caltimerecord", id + 5900).getJSONArray("sceneentity").getJSONObject(0)
                .get("curcalperiod"));
        }
        // The accumulator gives back the cancelled value; one reaching zero at its first count goes.
        assertEquals(0, row(out, "hsas_accresult", 5101).getBigDecimal("resultvalue").compareTo(new BigDecimal("10000")));
        assertNull(row(out, "hsas_accresult", 5102));
        assertNull(row(out, "hsas_resultcheckdata", 7401));
        // Only 103 is left to check in task 9001.
        assertEquals(1, row(out, "hsas_calpayrolltask", 9001).getIntValue("checkpersoncount"));
        assertKept(out, 103, 3003);
        assertNotNull(row(out, "hsas_accdetails", 5203));
        // The mutex table is written, and it is empty once the cancel ends.
        assertEquals(0, out.getJSONObject("data").getJSONArray("hsas_salarycalmutex").size());
        JSONObject record = row(out, "hsas_calrecord", 8002);
        assertEquals("2", record.getString("calstatus"));
        assertEquals(2, record.getIntValue("sucesscount"));
        // One batch of one person each (threadDealCount 1), each writing its cancel operation.
        JSONArray operations = out.getJSONObject("data").getJSONArray("hsas_caloperation");
        assertEquals(2, operations.size());
        for (Object operation : operations) {
            assertEquals("5", ((JSONObject) operation).getString("optype"));
            assertEquals(8002L, ((JSONObject) operation).getLongValue("record"));
            assertTrue(((JSONObject) operation).getString("description").contains("\"successCount\":1"));
        }
        // Both batches queue the task's calc-table transformation; one stays pending.
        assertEquals(1, out.getJSONObject("data").getJSONArray("hsas_transtask").size());
    }

    @Test
    void syncCancelReturnsPerPersonResultsAndKeepsARefusedPerson() throws Exception {
        JSONObject world = world();
        // Only 101 and 103 are asked; 102 is not part of the call.
        callSync(world, 101L, 103L);
        JSONObject out = run(world);
        Map<Long, JSONObject> results = results(out);
        assertTrue(results.get(101L).getBooleanValue("success"));
        // 103's accumulator result was since calculated at a higher count in the April task.
        assertFalse(results.get(103L).getBooleanValue("success"));
        assertTrue(results.get(103L).getString("message").contains("April payroll"));
        assertEquals("0", row(out, "hsas_calperson", 101).getString("calstatus"));
        assertKept(out, 103, 3003);
        // 103's check data stays because its cancel was refused.
        assertNotNull(row(out, "hsas_resultcheckdata", 7403));
        // The refusal is written as a detail of 103 with failtype "4" on record 8002, which adds 1
        // to the record's fail count.
        JSONObject detail = out.getJSONObject("data").getJSONArray("hsas_caldetail").stream().map(JSONObject.class::cast)
            .filter(r -> r.getLongValue("calpersonid") == 103 && r.get("failtype") != null).findFirst().get();
        assertEquals("2", detail.getString("calstatus"));
        assertEquals("4", detail.getString("failtype"));
        assertEquals(8002L, detail.getLongValue("record"));
        assertEquals(1, row(out, "hsas_calrecord", 8002).getIntValue("failcount"));
    }

    @Test
    void stopOnARunningRecordSetsTheStopKeyThatProgressChecks() throws Exception {
        JSONObject world = world();
        // Record 8001 is made running and every person put in calculation, so there is something
        // to stop.
        data(world, "hsas_calrecord", 8001).fluentPut("calstatus", "1").fluentPut("sucesscount", 0);
        world.getJSONObject("data").getJSONArray("hsas_calperson").forEach(p -> ((JSONObject) p).put("calstatus", "1"));
        // The cache holds the status 103 had before the calculation, "4", which the stop gives
        // back.
        world.put("cache", JSON.parseObject("{'SWC_CAL_8001': {'oldCalStatusMap': {'103': '4'}}}"));
        world.getJSONObject("call").put("args", JSON.parseArray(
            "[{'calTaskId': 9001, 'calRecordId': 8001, 'cancelType': 'stopcal', 'calPersonIdList': [101, 103]}]"));
        JSONObject out = run(world);
        // The run leaves the key of the last stop in cache SWC_CAL_8001.
        String key = SWCAppCache.get("SWC_CAL_8001").get("stopLastOperateKey", String.class);
        assertNotNull(key);
        assertEquals("0", row(out, "hsas_calperson", 101).getString("calstatus"));
        // A stopped person that a check refuses gets its status from before the calculation back.
        assertEquals("4", row(out, "hsas_calperson", 103).getString("calstatus"));
        JSONObject record = row(out, "hsas_calrecord", 8001);
        // The record stays running ("1") after the stop, with one success and one failure.
        assertEquals("1", record.getString("calstatus"));
        assertEquals(1, record.getIntValue("sucesscount"));
        assertEquals(1, record.getIntValue("failcount"));
        // Progress of an earlier stop, whose key is no longer the last one, is not counted.
        assertFalse(TaxPushHelper.updateProgress(9001L, 8001L, 1, 0, "stopcal", "earlier-" + key));
        assertTrue(TaxPushHelper.updateProgress(9001L, 8001L, 1, 0, "stopcal", key));
    }

    @Test
    void mutexWithholdingAndThirdPartyTaxOrderRefuseTheCancel() throws Exception {
        JSONObject world = world();
        JSONObject data = world.getJSONObject("data");
        // Tax starts on 2024-03-01 with opentaxcal "2" and third-party tax on. Every person is put
        // in tax unit 11, the unit the withholding and tax-result rows use.
        data(world, "hsas_calpayrolltask", 9001).fluentPut("taxstartdate", "2024-03-01").getJSONObject("calrulev")
            .fluentPut("opentaxcal", "2").fluentPut("istrdtaxcal", true);
        data.getJSONArray("hsas_calperson").forEach(p -> ((JSONObject) p).put("taxunit", JSON.parseObject("{'id': 11}")));
        // 103 is being calculated in another task.
        data.put("hsas_salarycalmutex", JSON.parseArray(
            "[{'id': 7001, 'globalperson': 703, 'type': '1', 'salaryfile': 503, 'caltask': {'id': 9003, 'number': 'T-X'}}]"));
        // 102's withholding of the period is declared.
        data.put("hsas_taxwithholddcl", JSON.parseArray(
            "[{'id': 7101, 'employee': 602, 'taxunit': 11, 'belongperiod': '202403', 'dclstatus': '1', 'calperson': 102}]"));
        // 101 used an older third-party tax result than the April task has used since.
        data.put("hsas_taxresult", JSON.parseArray("[{'id': 7201, 'calpersonid': 101, 'employee': 601, 'taxunit': 11,"
            + " 'taxcategory': 21, 'instance': 1, 'isnewest': false, 'belongperiod': '202403', 'usestatus': '1'},"
            + " {'id': 7202, 'calpersonid': 201, 'employee': 601, 'taxunit': 11, 'taxcategory': 21, 'instance': 2,"
            + " 'isnewest': true, 'belongperiod': '202403', 'usestatus': '1', 'payrolltask': {'id': 9002, 'name': 'April payroll'}}]"));
        // Each of the three persons is refused for a different reason: 103 by the mutex, 102 by
        // the withholding declaration and 101 by the newer tax result.
        callSync(world, 101L, 102L, 103L);
        JSONObject out = run(world);
        Map<Long, JSONObject> results = results(out);
        for (long id : new long[] {101, 102, 103}) {
            assertFalse(results.get(id).getBooleanValue("success"), "person " + id);
            assertKept(out, id, id + 2900);
        }
        assertTrue(results.get(102L).getString("message").contains("个税扣缴申报"));
        assertTrue(results.get(101L).getString("message").contains("April payroll"));
        // The other task's mutex stays, and none was left behind by the refused cancel.
        assertEquals(1, out.getJSONObject("data").getJSONArray("hsas_salarycalmutex").size());
        // All three refusals count on record 8002.
        assertEquals(3, row(out, "hsas_calrecord", 8002).getIntValue("failcount"));
    }

    @Test
    void taxAppRefusesDataInUseAndReleasesTheOperationWhenDone() throws Exception {
        JSONObject world = world();
        // opentaxcal "1" brings the tax app's data into the check: 101's data is in state 0 and
        // 102's in state 20, and only 102 is refused.
        data(world, "hsas_calpayrolltask", 9001).getJSONObject("calrulev").put("opentaxcal", "1");
        world.getJSONObject("data").put("sit_taxcaldata", JSON.parseArray(
            "[{'id': 7301, 'srcdatakey': '101', 'datastatus': '0'}, {'id': 7302, 'srcdatakey': '102', 'datastatus': '20'}]"));
        callSync(world, 101L, 102L);
        JSONObject out = run(world);
        Map<Long, JSONObject> results = results(out);
        assertTrue(results.get(101L).getBooleanValue("success"));
        assertFalse(results.get(102L).getBooleanValue("success"));
        assertKept(out, 102, 3002);
        JSONObject release = out.getJSONObject("data").getJSONArray("sit_opresource").getJSONObject(0);
        // The released operation key is the record id followed by the cancel type: 8002 +
        // "cancelcal".
        assertEquals("8002cancelcal", release.getString("operatekey"));
        assertTrue(release.getBooleanValue("released"));
    }
}
