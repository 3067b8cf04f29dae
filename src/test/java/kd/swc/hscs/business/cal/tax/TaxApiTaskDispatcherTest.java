/*
 * Runs the tax API task dispatcher from start to end. Each test loads examples/taxdirect.json as a
 * mutable world and lets a lambda reshape its settings, data, cache or call. It then hands the
 * JSON text to Launcher.run and reads the output map back. In that map, data holds the entity
 * tables after the run, errors is expected to be empty, and return holds the result of a direct
 * method call. row and records pick rows by id or by owning task, and column folds a task's
 * records into a tasktype-to-taskstatus map, so a test can check which steps were logged and how
 * each one ended.
 */
package kd.swc.hscs.business.cal.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Tax cloud direct connection: dispatching queued tax API tasks to the local tax cloud. */
class TaxApiTaskDispatcherTest {

    @Test
    void oneTaskIsSubmittedAndCompletedAndOneTheCloudRefusesFails() throws Exception {
        // The no-op edit runs the example world as it stands, so both queued tasks, 501 and 502,
        // go through the same run and are checked side by side.
        Map<String, Object> out = run(world -> { });
        Map<String, Object> data = data(out);
        assertEquals(List.of(), out.get("errors"));

        Map<String, Object> done = row(data, "hsas_taxcalapitask", 501L);
        assertEquals("50", done.get("status"));
        assertNotNull(done.get("submittime"));
        assertNotNull(done.get("secretkey"));
        // The create step and the cloud's callback query are both logged, the latter with the accept id.
        assertEquals(Map.of("1", "0", "2", "0"), column(records(data, 501L), "tasktype", "taskstatus"));
        // findFirst().get() throws when no tasktype 2 record exists, so this line also fails the
        // test if the callback query was never logged.
        assertNotNull(records(data, 501L).stream().filter(r -> "2".equals(r.get("tasktype"))).findFirst().get().get("reciveid"));

        Map<String, Object> refused = row(data, "hsas_taxcalapitask", 502L);
        assertEquals(List.of("60", "the task holds no persons"), List.of(refused.get("status"), refused.get("message")));
        // The map holds only key 1, so no tasktype 2 record was written for 502. Several tasktype
        // 1 rows would collapse into that one key.
        assertEquals(Map.of("1", "2"), column(records(data, 502L), "tasktype", "taskstatus"));
        // A person report that fails puts its tax person records back to unsent.
        Map<String, Object> record = row(data, "hsas_taxpersonrecord", 701L);
        assertEquals(List.of("unsend", "the task holds no persons"), List.of(record.get("sendstatus"), record.get("failreason")));
    }

    @Test
    void aTaskNotCompletedInTimeIsResubmittedUntilItsRetriesRunOut() throws Exception {
        // The cloud calls back after 3 s, the tasks time out after 1 s: unit 61 may retry twice and
        // completes after one resubmission; unit 62 may not retry and fails.
        Map<String, Object> data = data(run(world -> {
            world.getJSONObject("settings").put("taxCloud", JSON.parseObject("{\"callbackDelay\": 3}"));
            task(world, 0).getJSONObject("tasktype").fluentPut("submittimeout", 1).put("maxretrytimes", 2);
            // In the unedited world 502 is refused with "the task holds no persons". Copying 501's
            // createreqparams makes it reach the cloud like 501, so it can fail only through its
            // zero retries.
            task(world, 1).fluentPut("createreqparams", task(world, 0).getString("createreqparams"))
                .getJSONObject("tasktype").fluentPut("submittimeout", 1).put("maxretrytimes", 0);
        }));

        assertEquals("50", row(data, "hsas_taxcalapitask", 501L).get("status"));
        // Two tasktype 1 records for 501: the first create and one resubmission after the 1 s
        // timeout, both before the 3 s callback completed it.
        assertEquals(2, records(data, 501L).stream().filter(r -> "1".equals(r.get("tasktype"))).count());
        Map<String, Object> failed = row(data, "hsas_taxcalapitask", 502L);
        assertEquals("60", failed.get("status"));
        // The exact message set when the create call has been retried past maxretrytimes.
        assertEquals("调用个税服务的创建任务接口失败，已超过最大重试次数。", failed.get("message"));
    }

    /**
     * The 60 second timeout turns a dispatcher that keeps retrying the rejected key into a failed
     * test rather than a hung one.
     */
    @Test
    @Timeout(60)
    void aTaskWhoseKeyTheCloudKeepsRejectingFails() throws Exception {
        // The cached key is one the cloud never issued, so every create call of task 502 is
        // answered with code 9000.
        Map<String, Object> out = run(world -> {
            // Drops the task that the other tests reach as task(world, 0), so only 502 runs
            // against the cached key.
            world.getJSONObject("data").getJSONArray("hsas_taxcalapitask").remove(0);
            world.put("cache", JSON.parseObject(
                "{\"SWC_TAX_DIRECT_API_SECRETKEY\": {\"C100\": \"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"}}"));
        });
        assertEquals(List.of(), out.get("errors"));

        Map<String, Object> failed = row(data(out), "hsas_taxcalapitask", 502L);
        assertEquals(List.of("60", "secret key expired"), List.of(failed.get("status"), failed.get("message")));
    }

    @Test
    void aCallbackTheCloudDoesNotKnowFailsTheTaskAndItsPersons() throws Exception {
        Map<String, Object> out = run(world -> {
            JSONObject data = world.getJSONObject("data");
            // Person 101, its detail 1101 and record 8001 all hang on calculation task 9001, so
            // the failure has rows to mark: the person's taxdirectcalstatus, and the detail's
            // calstatus and failmsg.
            data.put("hsas_calperson", JSON.parseArray("[{\"id\": 101, \"caltask\": {\"id\": 9001}, \"calstatus\": \"3\","
                + " \"taxdirectcalstatus\": \"1\"}]"));
            data.put("hsas_caldetail", JSON.parseArray("[{\"id\": 1101, \"caltask\": {\"id\": 9001}, \"record\": {\"id\": 8001},"
                + " \"batch\": {\"id\": 7001}, \"calpersonid\": 101, \"calstatus\": \"0\"}]"));
            data.put("hsas_calrecord", JSON.parseArray("[{\"id\": 8001, \"caltask\": {\"id\": 9001}, \"totalcount\": 1,"
                + " \"sucesscount\": 0, \"failcount\": 0, \"calstatus\": \"1\"}]"));
            world.put("cache", JSON.parseObject("{\"SWC_CAL_8001\": {\"oldCalStatusMap\": {\"101\": \"3\"}}}"));
            // call names the class, its factory getInstance, the method callBackQueryByAcceptId
            // and two string arguments: task 501 and accept id a-1. The method's result comes back
            // under return.
            world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.cal.tax.TaxApiTaskDispatcher\","
                + " \"factory\": \"getInstance\", \"method\": \"callBackQueryByAcceptId\", \"args\": [\"501\", \"a-1\"]}"));
        });
        Map<String, Object> data = data(out);

        assertEquals(Map.of("success", false, "message", "unknown accept_id for the task"), out.get("return"));
        assertEquals(List.of(), out.get("errors"));
        assertEquals("60", row(data, "hsas_taxcalapitask", 501L).get("status"));
        Map<String, Object> record = records(data, 501L).get(0);
        // The unknown callback is still logged as a tasktype 2 record with taskstatus 2, and it
        // keeps the accept id it was called with.
        assertEquals(List.of("2", "2", "a-1"), List.of(record.get("tasktype"), record.get("taskstatus"), record.get("reciveid")));
        // A failed tax calculation task marks its persons' direct calculation and their details failed.
        assertEquals("4", row(data, "hsas_calperson", 101L).get("taxdirectcalstatus"));
        Map<String, Object> detail = row(data, "hsas_caldetail", 1101L);
        assertEquals(List.of("2", "unknown accept_id for the task"), List.of(detail.get("calstatus"), detail.get("failmsg")));
    }

    private static Map<String, Object> run(Consumer<JSONObject> edit) throws Exception {
        // Every test starts from a fresh copy of the example world, so one test's edits never leak
        // into another.
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/taxdirect.json")),
            StandardCharsets.UTF_8));
        edit.accept(world);
        return Launcher.run(world.toJSONString());
    }

    private static JSONObject task(JSONObject world, int index) {
        // Index 0 and 1 follow the order of the hsas_taxcalapitask array in the example world.
        return world.getJSONObject("data").getJSONArray("hsas_taxcalapitask").getJSONObject(index);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> out) {
        return (Map<String, Object>) out.get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> data, String entity) {
        // An entity missing from the output yields an empty list, so row fails through get() and
        // records returns nothing instead of a null pointer.
        return (List<Map<String, Object>>) data.getOrDefault(entity, List.of());
    }

    private static Map<String, Object> row(Map<String, Object> data, String entity, long id) {
        // Long.valueOf(id).equals only matches ids stored as Long. get() throws
        // NoSuchElementException when no row has the id.
        return rows(data, entity).stream().filter(r -> Long.valueOf(id).equals(r.get("id"))).findFirst().get();
    }

    private static List<Map<String, Object>> records(Map<String, Object> data, long taskId) {
        // Matches records whose taxcalapitask field holds the task id as a plain Long, not as a
        // nested object.
        return rows(data, "hsas_taxdirecttaskrecord").stream().filter(r -> Long.valueOf(taskId).equals(r.get("taxcalapitask")))
            .collect(Collectors.toList());
    }

    private static Map<Object, Object> column(List<Map<String, Object>> rows, String key, String value) {
        Map<Object, Object> map = new HashMap<>();
        // A later row with the same key overwrites an earlier one, so duplicate task types show
        // only their last status.
        rows.forEach(r -> map.put(r.get(key), r.get(value)));
        return map;
    }
}
