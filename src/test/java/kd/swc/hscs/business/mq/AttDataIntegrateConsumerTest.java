/*
 * Runs attendance data integration end to end on examples/attintegrate.json and edits of it. It
 * then checks the summaries written as business data and the logs kept per item, person, file,
 * summary and batch. Input rows are found by tag number and edited in place before each run;
 * output columns are read into maps keyed by id. The tests show how a reason code is recorded on
 * an item, and how an ignored or failed item raises the state of its person, file, summary and
 * batch.
 */
package kd.swc.hscs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Attendance data integration, run from the start with the example world and variations of it. */
class AttDataIntegrateConsumerTest {

    @Test
    void integratesTheExampleBatchIntoBusinessDataAndLogs() throws Exception {
        Map<String, Object> data = run(world -> { });

        // Only T31 and T32 yield summaries, for business items 501 and 502.
        assertEquals(Map.of("T31", 501L, "T32", 502L), column(data, "hsas_attbizdatasummary", "identifynumber", "attbizitem"));
        // Person 801 succeeds with "1" and 802 fails with "2"; files 901 and 902 follow the same
        // split.
        assertEquals(Map.of(801L, "1", 802L, "2"), column(data, "hsas_attintegdetaillog", "empposorgrel", "processresult"));
        assertEquals(Map.of(901L, "1", 902L, "2"), column(data, "hsas_attintegfilelog", "attfileid", "processresult"));
        // T33 is ignored (no mapping), T34 breaks the maximum, T35 fails with its person.
        assertEquals(Map.of("T33", "3050", "T34", "6009", "T35", "3060"),
            column(data, "hsas_attintegitemdetaillog", "tagnumber", "reasoncode"));
        Map<String, Object> summary = rows(data, "hsas_attintegsumlog").get(0);
        // One success and one failure give result "2" on both the summary log and the batch log.
        assertEquals(List.of(1, 1, "2"), List.of(summary.get("successcount"), summary.get("failcount"), summary.get("processresult")));
        assertEquals("2", rows(data, "hsas_attintegbatchlog").get(0).get("processresult"));
    }

    @Test
    void valuesAreCheckedAgainstTheItemScaleAndBounds() throws Exception {
        // tag, value, expected reason (null: passes). Item 501: 2 decimals, 0..100; item 502: 1 decimal, no bounds.
        Object[][] cases = {{"T31", 100, null}, {"T32", -5, null}, {"T31", new BigDecimal("12.345"), "6007"},
            {"T31", new BigDecimal("-0.01"), "6008"}, {"T31", null, "6003"}};
        // Every case edits a fresh world. With the stated bounds, 12.345 has three decimals
        // against two allowed and gives 6007, -0.01 is below 0 and gives 6008, and a null value
        // gives 6003. Any failing value keeps the summary entity from being written at all.
        for (Object[] c : cases) {
            Map<String, Object> data = run(world -> row(world, (String) c[0]).put("value", c[1]));
            if (c[2] == null) {
                assertEquals(2, rows(data, "hsas_attbizdatasummary").size(), "value " + c[1]);
            } else {
                assertEquals(c[2], column(data, "hsas_attintegitemdetaillog", "tagnumber", "reasoncode").get(c[0]), "value " + c[1]);
                assertFalse(data.containsKey("hsas_attbizdatasummary"), "value " + c[1]);
            }
        }
    }

    @Test
    void unmappedItemsAreIgnoredUpToTheFile() throws Exception {
        Map<String, Object> data = run(world -> {
            // With T34 and T35 on attendance item 403, all three of person 802's items are ignored
            // like T33. The ignored state rises to the person, to file 902 and to an ignored count
            // of 1, and the batch ends with result "1".
            row(world, "T34").put("attitemid", 403);
            row(world, "T35").put("attitemid", 403);
        });

        assertEquals(Map.of("T33", "1", "T34", "1", "T35", "1"), column(data, "hsas_attintegitemdetaillog", "tagnumber", "ignoredstate"));
        assertEquals(Map.of(801L, "0", 802L, "1"), column(data, "hsas_attintegdetaillog", "empposorgrel", "ignoredstate"));
        assertEquals(Map.of(901L, "0", 902L, "1"), column(data, "hsas_attintegfilelog", "attfileid", "ignoredstate"));
        assertEquals(1, rows(data, "hsas_attintegsumlog").get(0).get("ignoredcount"));
        assertEquals("1", rows(data, "hsas_attintegbatchlog").get(0).get("processresult"));
    }

    @Test
    void aFailureSpreadsToThePersonsItemsAndTheFilesOtherPersons() throws Exception {
        // Person 802's rows move into file 901: the whole file fails and writes nothing.
        Map<String, Object> data = run(world -> {
            // Moving T34 and T35 into file 901 puts person 802 beside 801 in one file. 802's
            // failure then marks 801's T31 and T32 with 3060 too, and nothing is written.
            row(world, "T34").put("attfileid", 901);
            row(world, "T35").put("attfileid", 901);
        });

        assertFalse(data.containsKey("hsas_attbizdatasummary"));
        assertEquals(Map.of(801L, "2", 802L, "2"), column(data, "hsas_attintegdetaillog", "empposorgrel", "processresult"));
        assertEquals(Map.of("T31", "3060", "T32", "3060", "T33", "3050", "T34", "6009", "T35", "3060"),
            column(data, "hsas_attintegitemdetaillog", "tagnumber", "reasoncode"));
    }

    @Test
    void anOrgWhoseLongNumberOnlyStartsWithTheRuleOrgsGetsNoScheme() throws Exception {
        // Org 102 ("1.01") is no sub-org of the rule's org 100 ("1.0").
        Map<String, Object> data = run(world -> {
            // Adds org 102, whose long number "1.01" starts with the rule org's "1.0" without
            // lying under it, and moves the second person into it.
            world.getJSONObject("data").getJSONArray("haos_adminorghrf7").add(JSON.parseObject("{\"id\": 102, \"structlongnumber\": \"1.01\"}"));
            world.getJSONObject("data").getJSONArray("hrpi_empposorgrel").getJSONObject(1).getJSONObject("adminorg").put("id", 102);
        });

        // Person 802 gets scheme 0, and its mapped items T34 and T35 fail with 6012; the unmapped
        // T33 keeps 3050.
        assertEquals(Map.of(801L, 300L, 802L, 0L), column(data, "hsas_attintegdetaillog", "empposorgrel", "attintegmapscmnew"));
        assertEquals(Map.of("T33", "3050", "T34", "6012", "T35", "6012"),
            column(data, "hsas_attintegitemdetaillog", "tagnumber", "reasoncode"));
    }

    @Test
    void integrationSwitchedOffEndsTheRunFailed() throws Exception {
        // With integration switched off, no summary or person log is written. The summary log gets
        // result "2" and a failure reason, and the batch log also gets "2".
        Map<String, Object> data = run(world -> world.getJSONObject("settings")
            .put("wtcinte", JSON.parseObject("{\"enableWtcInte\": false, \"scheme\": 1}")));

        assertFalse(data.containsKey("hsas_attbizdatasummary"));
        assertFalse(data.containsKey("hsas_attintegdetaillog"));
        assertEquals("2", rows(data, "hsas_attintegsumlog").get(0).get("processresult"));
        assertNotNull(rows(data, "hsas_attintegsumlog").get(0).get("failreason"));
        assertEquals("2", rows(data, "hsas_attintegbatchlog").get(0).get("processresult"));
    }

    @Test
    void detailDataGoesToDetailBusinessDataOnlyUnderADetailScheme() throws Exception {
        // Marks the summary log's data type as "1"; under the example scheme, T31 then fails with
        // 6005.
        Consumer<JSONObject> detail = world -> world.getJSONObject("data").getJSONArray("hsas_attintegsumlog")
            .getJSONObject(0).put("attdatatype", "1");
        Map<String, Object> data = run(detail);
        assertEquals("6005", column(data, "hsas_attintegitemdetaillog", "tagnumber", "reasoncode").get("T31"));

        // andThen applies the data-type edit first. Scheme item scope "1" and a detail entry from
        // item 401 to business item 501 then send T31 to detail business data, and no summary
        // entity is produced.
        data = run(detail.andThen(world -> {
            JSONObject scheme = world.getJSONObject("data").getJSONArray("hsbs_attintegmapscmnew").getJSONObject(0);
            scheme.put("itemscope", "1");
            scheme.put("detailentryentity", JSON.parseArray(
                "[{\"id\": 3101, \"detailattitem\": {\"id\": 401}, \"detailattbizitem\": {\"id\": 501}}]"));
        }));
        assertEquals(Map.of("T31", 501L), column(data, "hsas_attbizdatadetail", "identifynumber", "attbizitem"));
        assertNull(data.get("hsas_attbizdatasummary"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(Consumer<JSONObject> edit) throws Exception {
        // Each run rereads the example file, so edits never leak between runs or between loop
        // cases.
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/attintegrate.json")),
            StandardCharsets.UTF_8));
        edit.accept(world);
        return (Map<String, Object>) Launcher.run(world.toJSONString()).get("data");
    }

    private static JSONObject row(JSONObject world, String tagNumber) {
        // Returns the first attendance row with the tag number. An unknown tag throws
        // IllegalArgumentException, so a mistyped tag fails the test instead of silently editing
        // nothing.
        JSONArray rows = world.getJSONObject("data").getJSONArray("hsas_attintegdata");
        for (int i = 0; i < rows.size(); i++) {
            if (tagNumber.equals(rows.getJSONObject(i).getString("tagnumber"))) {
                return rows.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException(tagNumber);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> data, String entity) {
        return (List<Map<String, Object>>) data.getOrDefault(entity, List.of());
    }

    private static Map<Object, Object> column(Map<String, Object> data, String entity, String key, String value) {
        Map<Object, Object> map = new HashMap<>();
        rows(data, entity).forEach(r -> map.put(r.get(key), r.get(value)));
        return map;
    }
}
