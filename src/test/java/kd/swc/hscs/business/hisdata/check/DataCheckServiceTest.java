/*
 * Runs the history data check over staged payroll rows from examples/hisdata-check.json. outcome
 * runs the world, maps each hsas_temporarydata id to its datastatus, then replaces that value with
 * "fail" and the failmsg for every hsas_verifydetail row. The first verify record is handed back
 * through a one-element array. Tests edit staged rows, salary files, employees, period types or
 * the record's totalcount, and compare the per-row map with failure codes as they stand.
 */
package kd.swc.hscs.business.hisdata.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** Checking staged history payroll rows, from examples/hisdata-check.json. */
class DataCheckServiceTest {

    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/hisdata-check.json"))));
    }

    private static JSONArray rows(JSONObject world, String entity) {
        return world.getJSONObject("data").getJSONArray(entity);
    }

    /** Row id to its status, or to its failure reason when it failed. */
    @SuppressWarnings("unchecked")
    private static Map<Long, String> outcome(JSONObject world, Map<String, Object>[] record) throws Exception {
        Map<String, Object> data = (Map<String, Object>) Launcher.run(world.toJSONString()).get("data");
        Map<Long, String> byRow = new TreeMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get("hsas_temporarydata")) {
            // The cast requires ids to come back as Long.
            byRow.put((Long) row.get("id"), (String) row.get("datastatus"));
        }
        for (Map<String, Object> detail : (List<Map<String, Object>>) data.getOrDefault("hsas_verifydetail", List.of())) {
            // A detail may only point at a row whose datastatus is 2, so a failure logged against
            // any other row fails the test.
            assertEquals("2", byRow.get((Long) detail.get("temporarydata")));
            // A later detail for the same row overwrites an earlier one, so only the last failmsg
            // shows.
            byRow.put((Long) detail.get("temporarydata"), "fail " + detail.get("failmsg"));
        }
        // The array serves as an out parameter next to the returned map. get(0) throws when no
        // verify record is written.
        record[0] = ((List<Map<String, Object>>) data.get("hsas_verifyrecord")).get(0);
        return byRow;
    }

    @SuppressWarnings("unchecked")
    @Test
    void marksTheValidRowCheckedAndRecordsWhyTheOthersFail() throws Exception {
        // A generic array can only be created raw, hence the unchecked warning.
        Map<String, Object>[] record = new Map[1];
        assertEquals(Map.of(9001L, "3", 9002L, "fail 23", 9003L, "fail 30", 9004L, "fail 28"),
            outcome(world(), record));
        // One success and three failures, matching the one row at status 3 and the three failed
        // rows above.
        assertEquals(List.of(1, 3, "2"),
            List.of(record[0].get("sucesscount"), record[0].get("failcount"), record[0].get("status")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void twoPeriodTypesOfOneNameStillLetTheRowsBeChecked() throws Exception {
        JSONObject world = world();
        // A second period type named Monthly, with id 52, leaves every outcome the same as with
        // one.
        rows(world, "hsbs_calperiodtype").add(JSON.parseObject(
            "{\"id\": 52, \"name\": \"Monthly\", \"status\": \"C\", \"enable\": \"1\"}"));
        Map<String, Object>[] record = new Map[1];
        assertEquals(Map.of(9001L, "3", 9002L, "fail 23", 9003L, "fail 30", 9004L, "fail 28"),
            outcome(world, record));
    }

    @SuppressWarnings("unchecked")
    @Test
    void rowsThatDoNotMatchTheirTaskOrRepeatAFileAreRefused() throws Exception {
        JSONObject world = world();
        JSONArray temp = rows(world, "hsas_temporarydata");
        // A JSON round trip gives an independent copy of row 9001, so renaming its task does not
        // touch the original.
        JSONObject unknownTask = JSON.parseObject(temp.getJSONObject(0).toJSONString());
        unknownTask.put("id", 9005);
        unknownTask.getJSONObject("caltask").put("name", "HIS-NONE");
        temp.add(unknownTask);
        // Rows 9002 and 9003 get a payroll group and a period name that no longer match their
        // task.
        temp.getJSONObject(1).getJSONObject("payrollgroup").put("id", 32);
        temp.getJSONObject(2).getJSONObject("period").put("name", "2024-02");
        // Row 9004 now uses file number SF-2001, and rows 9001 and 9004 both end with code 28. The
        // originally valid row loses its status 3.
        temp.getJSONObject(3).put("filenumber", "SF-2001");
        // totalcount is raised to 5 to count the added row 9005.
        rows(world, "hsas_verifyrecord").getJSONObject(0).put("totalcount", 5);
        Map<String, Object>[] record = new Map[1];
        assertEquals(Map.of(9001L, "fail 28", 9002L, "fail 8", 9003L, "fail 7", 9004L, "fail 28", 9005L, "fail 12"),
            outcome(world, record));
        assertEquals("2", record[0].get("status"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void rowsWhoseFileOrEmployeeDoesNotMatchAreRefused() throws Exception {
        JSONObject world = world();
        JSONArray temp = rows(world, "hsas_temporarydata");
        temp.getJSONObject(0).put("empname", "Lee");
        temp.getJSONObject(1).putAll(Map.of("empnumber", "E1002", "empname", "Hann"));
        JSONObject employeeMatches = JSON.parseObject(temp.getJSONObject(1).toJSONString());
        employeeMatches.putAll(Map.of("id", 9005, "empname", "Han"));
        temp.add(employeeMatches);
        // 9003 moves to salary file SF-2003, whose payroll group changes to 32 on the next line.
        temp.getJSONObject(2).putAll(Map.of("filenumber", "SF-2003", "empnumber", "E1003", "empname", "Wei"));
        rows(world, "hsas_salaryfile").getJSONObject(2).getJSONObject("payrollgroup").put("id", 32);
        rows(world, "hsas_salaryfile").getJSONObject(3).getJSONObject("payrollgroup").put("id", 32);
        temp.getJSONObject(3).putAll(Map.of("filenumber", "SF-2004", "empnumber", "E1004", "empname", "Xu"));
        world.getJSONObject("data").putAll(JSON.parseObject("{"
            + "\"hsbs_employee\": [{\"id\": 1002, \"boid\": 1002, \"iscurrentversion\": \"1\", \"empnumber\": \"E1002\"}],"
            + "\"hsbs_empentrel\": [{\"id\": 1102, \"startdate\": \"2020-01-01\","
            + " \"employee\": {\"id\": 1002, \"empnumber\": \"E1002\", \"name\": \"Han\"}}]}"));
        // Salary file 2004 gets a current version and a history version valid only from
        // 2024-04-01, which row 9004 is checked against.
        rows(world, "hsas_salaryfile").addAll(JSON.parseArray("["
            + "{\"id\": 2004, \"boid\": 2004, \"number\": \"SF-2004\", \"iscurrentversion\": \"1\", \"status\": \"C\","
            + " \"payrollgroup\": {\"id\": 31}, \"employee\": {\"id\": 1004, \"empnumber\": \"E1004\", \"name\": \"Xu\"}},"
            + "{\"id\": 20041, \"boid\": 2004, \"number\": \"SF-2004\", \"iscurrentversion\": \"0\", \"datastatus\": \"1\","
            + " \"paystatus\": \"1\", \"bsed\": \"2024-04-01\", \"bsled\": \"2999-12-31\"}]"));
        rows(world, "hsas_verifyrecord").getJSONObject(0).put("totalcount", 5);
        Map<String, Object>[] record = new Map[1];
        // Only 9005, whose employee number and name both match, passes; the other four rows fail
        // with their own codes.
        assertEquals(Map.of(9001L, "fail 27", 9002L, "fail 16", 9003L, "fail 26", 9004L, "fail 14", 9005L, "3"),
            outcome(world, record));
        assertEquals(List.of(1, 4), List.of(record[0].get("sucesscount"), record[0].get("failcount")));
    }
}
