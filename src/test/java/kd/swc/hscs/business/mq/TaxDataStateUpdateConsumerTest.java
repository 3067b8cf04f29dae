/*
 * Each test loads examples/taxstate.json, edits it through a lambda, runs it through the Launcher
 * and then checks the entity rows that come back. The message helper rewrites the first call
 * argument: its operate type, and the state map under the task key T-2024-03, which maps a state
 * code to the srcdatakeys of persons. The person and taxData helpers reach into the input rows by
 * position. The rows and column helpers turn the output into id-to-field maps, so each assertion
 * compares whole columns.
 */
package kd.swc.hscs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Tax-state changes from the tax app, run from the start with the example world and variations of it. */
class TaxDataStateUpdateConsumerTest {

    @Test
    void referencingStampsQuotedOnPreTaxCalculatedPersonsNotYetQuoted() throws Exception {
        // The edit does nothing, so the call already in the example world decides the outcome; the
        // expected map lists the tax status every person ends with.
        Map<String, Object> data = run(world -> { });

        // 103 is already quoted, 104 failed its tax calculation.
        assertEquals(Map.of(101L, "4", 102L, "4", 103L, "4", 104L, "1"), column(data, "hsas_calperson", "taxstatus"));
    }

    @Test
    void exportAndItsRollbackStampOnlyPersonsInTheStateBefore() throws Exception {
        Map<String, Object> data = run(world -> {
            // Rows 0 and 2 of sit_taxcaldata are put into state 20, the same code the export
            // message lists for 101 and 103.
            taxData(world, 0).put("datastatus", "20");
            taxData(world, 2).put("datastatus", "20");
            message(world, "exportreport", "{\"20\": [\"101\", \"103\"]}");
        });
        assertEquals(Map.of(101L, "1", 102L, "0", 103L, "5", 104L, "1"), column(data, "hsas_calperson", "taxstatus"));

        // run reads the file again, so this rollback starts from the unedited world and not from
        // the export's result.
        data = run(world -> {
            // Persons at index 0 and 3 start at tax status 5, which the rollback message then
            // reports for 101 and 104.
            person(world, 0).put("taxstatus", "5");
            person(world, 3).put("taxstatus", "5");
            message(world, "rollbackexportreport", "{\"10\": [\"101\", \"104\"]}");
        });
        // 104 is not pre-tax calculated.
        assertEquals(Map.of(101L, "4", 102L, "0", 103L, "4", 104L, "5"), column(data, "hsas_calperson", "taxstatus"));

        // Codes outside BACK and REFER..FEEDBACK are not looked at: nothing is asked or written.
        data = run(world -> message(world, "referallsrcdata", "{\"0\": [\"101\"], \"35\": [\"102\"]}"));
        // An empty map means the Launcher wrote no entity at all, not even hsas_calperson.
        assertEquals(Map.of(), data);
    }

    @Test
    void aFeedbackPullsTheTaxOfFedBackPersonsAndRunsTheirAfterTaxCalculation() throws Exception {
        // The after-tax example world, its tax data fed back for 101 only.
        Map<String, Object> data = AfterTaxCalConsumerTest.run("examples/aftertaxcal.json", world -> {
            // Only the first tax-data row is in state 30, while the message lists both 101 and 102
            // under 30. Person 102 keeps calstatus 3 and gets no after-tax items.
            world.getJSONObject("data").getJSONArray("sit_taxcaldata").getJSONObject(0).put("datastatus", "30");
            // The call is replaced by consumeMessage(message, "m1", false, null). The message
            // carries an operate key, the feedback type and the state map of task T-2024-03.
            world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.mq.TaxDataStateUpdateConsumer\","
                + " \"method\": \"consumeMessage\", \"args\": [{\"__operateKey__\": \"op-4\", \"operateType\": \"feedback\","
                + " \"T-2024-03\": {\"30\": [\"101\", \"102\"]}}, \"m1\", false, null]}"));
        });

        assertEquals(Map.of(101L, "5", 102L, "3", 103L, "3"), column(data, "hsas_calperson", "calstatus"));
        // 101's pulled tax of 190.00 becomes item 1099, and item 1005 is 9000.00 − 190.00 =
        // 8810.00.
        assertEquals(Map.of(1004L, "9000.00", 1099L, "190.00", 1005L, "8810.00"), AfterTaxCalConsumerTest.items(data, 101L));
        assertEquals(Map.of(1004L, "20000.00"), AfterTaxCalConsumerTest.items(data, 102L));
    }

    @Test
    void aFeedbackRollbackCancelsTheCalculationOfReturnedPersons() throws Exception {
        Map<String, Object> data = run(world -> {
            taxData(world, 0).put("datastatus", "40");
            taxData(world, 1).put("datastatus", "40");
            // 103's tax data is in state 20, matching the "20" entry of the message, and its
            // status is left untouched in the results below.
            taxData(world, 2).put("datastatus", "20");
            message(world, "rollbackfeedback", "{\"40\": [\"101\", \"102\"], \"20\": [\"103\"]}");
        });

        assertEquals(Map.of(101L, "0", 102L, "0", 103L, "3", 104L, "8"), column(data, "hsas_calperson", "calstatus"));
        assertEquals(Map.of(101L, "0", 102L, "0", 103L, "4", 104L, "1"), column(data, "hsas_calperson", "taxstatus"));
        // A cancel record and request of the two, their results and their tax data gone.
        Map<String, Object> cancel = rows(data, "hsas_calrecord").get(1);
        // Row 1 of hsas_calrecord is the record the rollback adds: optype "2", with a total and a
        // success count of 2, one for each of 101 and 102.
        assertEquals(List.of("2", 2, 2), List.of(cancel.get("optype"), cancel.get("totalcount"), cancel.get("sucesscount")));
        assertEquals(List.of("uncal", 2), List.of(rows(data, "hsas_calrequest").get(0).get("optype"),
            rows(data, "hsas_calrequest").get(0).get("count")));
        // Only the calc-table rows of 103 and 104 remain, so the rows of the two returned persons
        // were deleted.
        assertEquals(Map.of(603L, 103L, 604L, 104L), column(data, "hsas_caltable", "calpersonid"));
        assertEquals(Map.of(803L, "103", 804L, "104"), column(data, "sit_taxcaldata", "srcdatakey"));
    }

    @Test
    void aCollectionRollbackPutsReturnedPersonsBackToPartlyCalculatedAndClosesTheRecord() throws Exception {
        Map<String, Object> data = run(world -> {
            // The record's total is lowered to 2, so the two returned persons bring its success
            // count up to the total, and the record ends at calstatus "2".
            world.getJSONObject("data").getJSONArray("hsas_calrecord").getJSONObject(0).put("totalcount", 2);
            taxData(world, 0).put("datastatus", "40");
            taxData(world, 1).put("datastatus", "40");
            message(world, "rollbackrefersrcdata", "{\"40\": [\"101\", \"102\"], \"20\": [\"103\"]}");
        });

        assertEquals(Map.of(101L, "2", 102L, "2", 103L, "3", 104L, "8"), column(data, "hsas_calperson", "calstatus"));
        // Returning to partly calculated also clears the push time of the first person.
        assertNull(rows(data, "hsas_calperson").get(0).get("pushtime"));
        // The details of the two returned persons go back to "1", and those of 103 and 104 stay at
        // "0".
        assertEquals(Map.of(1101L, "1", 1102L, "1", 1103L, "0", 1104L, "0"), column(data, "hsas_caldetail", "calstatus"));
        Map<String, Object> record = rows(data, "hsas_calrecord").get(0);
        assertEquals(List.of(2, "2"), List.of(record.get("sucesscount"), record.get("calstatus")));
        // The finished record frees the tax app's resources of the calculation.
        assertEquals(Map.of("8001", true), column(data, "sit_opresource", "operatekey", "released"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(Consumer<JSONObject> edit) throws Exception {
        // The world is parsed anew on every call, so an edit in one run never carries into the
        // next.
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/taxstate.json")),
            StandardCharsets.UTF_8));
        edit.accept(world);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        // Any error the Launcher reports fails the test before the data is looked at.
        assertEquals(List.of(), out.get("errors"));
        return (Map<String, Object>) out.get("data");
    }

    private static void message(JSONObject world, String operateType, String states) {
        // The consumer's message is the first element of the call's args, and both fields are
        // overwritten in place on it.
        JSONObject message = world.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        message.put("operateType", operateType);
        message.put("T-2024-03", JSON.parseObject(states));
    }

    private static JSONObject person(JSONObject world, int index) {
        return world.getJSONObject("data").getJSONArray("hsas_calperson").getJSONObject(index);
    }

    private static JSONObject taxData(JSONObject world, int index) {
        return world.getJSONObject("data").getJSONArray("sit_taxcaldata").getJSONObject(index);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> data, String entity) {
        // An entity the run did not write yields an empty list, so column then gives an empty map.
        return (List<Map<String, Object>>) data.getOrDefault(entity, List.of());
    }

    private static Map<Object, Object> column(Map<String, Object> data, String entity, String value) {
        return column(data, entity, "id", value);
    }

    private static Map<Object, Object> column(Map<String, Object> data, String entity, String key, String value) {
        Map<Object, Object> map = new HashMap<>();
        // When two rows share a key, the later row overwrites the earlier one.
        rows(data, entity).forEach(r -> map.put(r.get(key), r.get(value)));
        return map;
    }
}
