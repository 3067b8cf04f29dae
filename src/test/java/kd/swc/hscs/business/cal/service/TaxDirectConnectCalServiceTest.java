/*
 * A fixed world of three persons and their tax person records for 2024-03 drives
 * triggerTaxCloudCalculation. tasks() applies one edit, runs the world, requires an empty error
 * list and returns the hsas_taxcalapitask rows. type() reads each task's type number. The single
 * test walks three cases and asserts which task types are queued for which tax units.
 */
package kd.swc.hscs.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Tax cloud direct connection: which tax API task a calculation asks the payroll app to queue. */
class TaxDirectConnectCalServiceTest {

    /**
     * Persons 101 and 102 are in tax unit 61 with both filing flags true. Person 103 is in unit
     * 62, but its record 703 is for unit 61. The call passes task 9001, 8001, 7001, the three
     * person ids and true.
     */
    private static final String WORLD = "{\"data\": {"
        + "\"hsas_calpayrolltask\": [{\"id\": 9001, \"taxstartdate\": \"2024-03-01\"}],"
        + "\"hsas_taxapitasktype\": [{\"id\": 2, \"number\": \"2\"}, {\"id\": 3, \"number\": \"3\"}, {\"id\": 4, \"number\": \"4\"}],"
        + "\"hsas_calperson\": [{\"id\": 101, \"name\": \"Li Lei\", \"employee\": {\"id\": 601}, \"taxunit\": {\"id\": 61}},"
        + " {\"id\": 102, \"name\": \"Han Mei\", \"employee\": {\"id\": 602}, \"taxunit\": {\"id\": 61}},"
        + " {\"id\": 103, \"name\": \"Wang Fang\", \"employee\": {\"id\": 603}, \"taxunit\": {\"id\": 62}}],"
        + "\"hsas_taxpersonrecord\": ["
        + " {\"id\": 701, \"employee\": {\"id\": 601}, \"taxunit\": {\"id\": 61}, \"belongperiod\": \"2024-03\", \"hasdclspec\": true, \"hasdclpension\": true},"
        + " {\"id\": 702, \"employee\": {\"id\": 602}, \"taxunit\": {\"id\": 61}, \"belongperiod\": \"2024-03\", \"hasdclspec\": true, \"hasdclpension\": true},"
        + " {\"id\": 703, \"employee\": {\"id\": 603}, \"taxunit\": {\"id\": 61}, \"belongperiod\": \"2024-03\", \"hasdclspec\": false}]},"
        + "\"call\": {\"class\": \"kd.swc.hscs.business.cal.service.TaxDirectConnectCalService\","
        + " \"method\": \"triggerTaxCloudCalculation\", \"args\": [9001, 8001, 7001, [101, 102, 103], true]}}";

    @Test
    void specialDeductionComesFirstThenPensionThenTheTaxCalculation() throws Exception {
        // Record 703 is of another tax unit than person 103, so it does not count: all filed.
        List<Map<String, Object>> tasks = tasks(world -> { });
        // With nothing missing, one type "4" task is queued per tax unit, 61 before 62.
        assertEquals(2, tasks.size());
        assertEquals(List.of("4", 61L, "4", 62L), List.of(type(tasks.get(0)), tasks.get(0).get("taxunit"),
            type(tasks.get(1)), tasks.get(1).get("taxunit")));
        // bizdataparams is a JSON string; it carries the person ids joined by commas, 8001 as
        // calRecordId and the final true as resultCheck.
        Map<String, Object> params = JSON.parseObject((String) tasks.get(0).get("bizdataparams"));
        assertEquals(List.of("101,102,103", "8001", true), List.of(params.get("calPersonIdList"),
            String.valueOf(params.get("calRecordId")), params.get("resultCheck")));

        // Record index 1 is 702 of person 102; without pension filed, a single type "3" task lists
        // only that person.
        tasks = tasks(world -> record(world, 1).put("hasdclpension", false));
        assertEquals(1, tasks.size());
        assertEquals("3", type(tasks.get(0)));
        assertEquals(List.of(102), JSON.parseObject((String) tasks.get(0).get("createreqparams"))
            .getJSONArray("persons").stream().map(p -> ((JSONObject) p).get("calPersonId")).toList());

        tasks = tasks(world -> {
            record(world, 1).put("hasdclpension", false);
            // Record 703 now belongs to unit 62 with hasdclspec false, so person 103 lacks special
            // deduction and the first task is type "2" for unit 62.
            record(world, 2).getJSONObject("taxunit").put("id", 62);
        });
        assertEquals(List.of("2", 62L), List.of(type(tasks.get(0)), tasks.get(0).get("taxunit")));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tasks(java.util.function.Consumer<JSONObject> edit) throws Exception {
        JSONObject world = JSON.parseObject(WORLD);
        edit.accept(world);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        // Any reported error fails the case before the tasks are read.
        assertEquals(List.of(), out.get("errors"));
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("data")).get("hsas_taxcalapitask");
    }

    private static JSONObject record(JSONObject world, int index) {
        return world.getJSONObject("data").getJSONArray("hsas_taxpersonrecord").getJSONObject(index);
    }

    @SuppressWarnings("unchecked")
    private static Object type(Map<String, Object> task) {
        // The type is compared by the number of the nested tasktype object, not by its id.
        return ((Map<String, Object>) task.get("tasktype")).get("number");
    }
}
