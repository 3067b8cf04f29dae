/*
 * Runs the write-in and undo of staged history payroll rows end to end. Each test loads an example
 * world, sometimes edits it, passes it to Launcher.run as a JSON string and reads the returned
 * map. Written entities come back under "data" and SQL table rows under "sql". The staged helper
 * folds the staged rows' statuses, their verify-detail failure messages and the task's person
 * count into one sorted map, so one assertion checks the whole outcome of a run.
 */
package kd.swc.hscs.business.hisdata.writein;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/**
 * Writing checked history payroll rows into their payroll task and undoing it, from
 * examples/hisdata-writein.json and examples/hisdata-unwritein.json.
 */
class ImportTaskWriteInServiceTest {

    /**
     * Reads the example relative to the working directory, so the tests must run from the project
     * root; the bytes are decoded with the platform default charset.
     */
    private static JSONObject world(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/" + name + ".json"))));
    }

    /**
     * Returns the live rows of one entity in the input world; edits on them reach the run through
     * world.toJSONString().
     */
    private static JSONArray rows(JSONObject world, String entity) {
        return world.getJSONObject("data").getJSONArray(entity);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> written(Map<String, Object> out, String entity) {
        // An entity the run did not write gives an empty list, so callers can compare with
        // List.of() instead of meeting null.
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("data")).getOrDefault(entity, List.of());
    }

    /** Written row id to its status ("kept" if not written) and failure reason; 0 to the task's SQL person count. */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> staged(Map<String, Object> out) {
        // TreeMap keeps the row ids sorted for readable failures, and Map.equals still compares it
        // with the Map.of expectations by content alone.
        Map<Object, Object> byRow = new TreeMap<>();
        for (Map<String, Object> row : written(out, "hsas_temporarydata")) {
            byRow.put(row.get("id"), row.get("datastatus"));
        }
        for (Map<String, Object> detail : written(out, "hsas_verifydetail")) {
            // A failed row becomes its status plus " fail " plus the message, e.g. status 4 with
            // message 28 gives "4 fail 28"; a failure on a row whose status was not written gives
            // "kept fail 19".
            byRow.put(detail.get("temporarydata"), byRow.getOrDefault(detail.get("temporarydata"), "kept") + " fail " + detail.get("failmsg"));
        }
        Map<String, Object> sql = (Map<String, Object>) out.get("sql");
        // The first T_HSAS_CALPAYROLLTASK row's FCALPERSONCOUNT is stored under key 0L, beside the
        // row ids.
        byRow.put(0L, ((List<Map<String, Object>>) sql.get("T_HSAS_CALPAYROLLTASK")).get(0).get("FCALPERSONCOUNT"));
        return byRow;
    }

    private static String status(Map<String, Object> out, String entity, String field) {
        // Converting the field with String.valueOf lets numeric and string statuses compare alike;
        // an entity that was not written throws IndexOutOfBoundsException here, because its list
        // is empty.
        return String.valueOf(written(out, entity).get(0).get(field));
    }

    @SuppressWarnings("unchecked")
    @Test
    void writesPersonsAndResultTablesFromTheStagedValues() throws Exception {
        Map<String, Object> out = Launcher.run(world("hisdata-writein").toJSONString());
        // Both staged rows end with status 5 and the task counts 2 persons.
        assertEquals(Map.of(0L, 2, 9001L, "5", 9002L, "5"), staged(out));
        // Maps each person to the salary item and amount of their result table's first entry, for
        // comparison with the staged item values.
        Map<Object, Object> amountByPerson = new TreeMap<>();
        for (Map<String, Object> table : written(out, "hsas_caltable")) {
            Map<String, Object> entry = ((List<Map<String, Object>>) table.get("hsas_caltableentry")).get(0);
            amountByPerson.put(table.get("calpersonid"), List.of(entry.get("salaryitem"), entry.get("calamountvalue")));
        }
        Map<Object, Object> expected = new TreeMap<>();
        for (Map<String, Object> row : written(out, "hsas_temporarydata")) {
            // The staged value is parsed as BigDecimal, whose equals also compares scale, so
            // "8000.00" does not match 8000.
            expected.put(row.get("calpersonid"), List.of(501L,
                new BigDecimal((String) ((List<Map<String, Object>>) row.get("itementry")).get(0).get("itemvalue"))));
        }
        assertEquals(expected, amountByPerson);
        Map<String, Object> liTable = written(out, "hsas_caltable").get(0);
        // The first result table must hold exactly one business-item entry: item 551 with number
        // value 3.
        assertEquals(List.of(Map.of("bsnumvalue", new BigDecimal("3"), "bizitem", 551L)),
            ((List<Map<String, Object>>) liTable.get("hsas_calbsentry")).stream()
                .map(e -> Map.of("bsnumvalue", e.get("bsnumvalue"), "bizitem", e.get("bizitem"))).toList());
        // E1002 has no salary file: of its two employee versions, the one valid in March
        Map<String, Object> han = written(out, "hsas_calperson").get(1);
        assertEquals(List.of(2, "E1002", 10023L), List.of(written(out, "hsas_calperson").size(),
            han.get("empnumber"), han.get("employeev")));
        // The import task and the verify record both end with status "2".
        assertEquals(List.of("2", "2"), List.of(status(out, "hsas_importtask", "taskstatus"),
            status(out, "hsas_verifyrecord", "status")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void anItemWithoutOutputCurrencyKeepsTheTaskCurrency() throws Exception {
        JSONObject world = world("hisdata-writein");
        rows(world, "hsbs_salaryitem").getJSONObject(0).remove("outputcurrency");
        Map<String, Object> out = Launcher.run(world.toJSONString());
        Map<String, Object> entry = ((List<Map<String, Object>>) written(out, "hsas_caltable").get(0).get("hsas_caltableentry")).get(0);
        // Arrays.asList is used because List.of would throw on a null field and hide which value
        // was missing. Without the item's output currency, the entry takes currency 1 and exchange
        // rate type "0", and the original amount stays 8000.00.
        assertEquals(List.of(new BigDecimal("8000.00"), 1L, "0"),
            Arrays.asList(entry.get("oriamountvalue"), entry.get("outputcurrency"), entry.get("exratetype")));
    }

    @Test
    void rowsWhoseFileIsInTheTaskOrWhosePersonIsUnknownAreNotWritten() throws Exception {
        JSONObject world = world("hisdata-writein");
        // Replaces all payroll persons with one on task 1 that holds salary file 2001, and gives
        // the second staged row an employee number that no person has.
        world.getJSONObject("data").put("hsas_calperson", JSON.parseArray(
            "[{\"id\": 5001, \"caltask\": {\"id\": 1}, \"salaryfile\": {\"id\": 2001, \"number\": \"SF-2001\"}}]"));
        rows(world, "hsas_temporarydata").getJSONObject(1).put("empnumber", "E9999");
        Map<String, Object> out = Launcher.run(world.toJSONString());
        // Both rows drop to status 4, each with its own failure message, and the task's person
        // count is 0.
        assertEquals(Map.of(0L, 0, 9001L, "4 fail 28", 9002L, "4 fail 23"), staged(out));
        assertEquals(List.of(), written(out, "hsas_caltable"));
        // The task gets status "1", and the verify record counts 0 successes and 2 failures.
        assertEquals(List.of("1", "0", "2"), List.of(status(out, "hsas_importtask", "taskstatus"),
            status(out, "hsas_verifyrecord", "sucesscount"), status(out, "hsas_verifyrecord", "failcount")));
    }

    @Test
    void undoRemovesThePersonsAndTheirResultsAndLowersTheCount() throws Exception {
        Map<String, Object> out = Launcher.run(world("hisdata-unwritein").toJSONString());
        // Undo sets both rows back to status 4 and the task's count to 0, and no person or result
        // table remains written.
        assertEquals(Map.of(0L, 0, 9001L, "4", 9002L, "4"), staged(out));
        assertEquals(List.of(List.of(), List.of()), List.of(written(out, "hsas_calperson"), written(out, "hsas_caltable")));
        assertEquals("1", status(out, "hsas_importtask", "taskstatus"));
    }

    @Test
    void undoKeepsAPersonWhosePayDetailsOrSlipsAreOut() throws Exception {
        JSONObject world = world("hisdata-unwritein");
        // Pay status "1" on the first person and salary status "3" on the second block their undo.
        // Neither row's status is written, each gets a failure message, and the count stays at 2.
        rows(world, "hsas_calperson").getJSONObject(0).put("paystatus", "1");
        rows(world, "hsas_calperson").getJSONObject(1).put("salarystatus", "3");
        Map<String, Object> out = Launcher.run(world.toJSONString());
        assertEquals(Map.of(0L, 2, 9001L, "kept fail 19", 9002L, "kept fail 20"), staged(out));
        assertEquals(List.of(), written(out, "hsas_calperson"));
        assertEquals("1", status(out, "hsas_importtask", "taskstatus"));
    }
}
