/*
 * Holds the helpers shared by the save tests. example() reads the save example fresh, and batch()
 * and message() return live nested objects of it, so tests edit them in place before run(). run()
 * serialises the whole world, hands it to the launcher and keeps only the "data" part of the
 * result. rows(), row() and values() read that output, and assertBatchSaved bundles the outcome
 * expected for the unmodified example.
 */
package kd.swc.hscs.business.cal.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** The save world of examples/savecaldata.json, its run and the checks shared by the save tests. */
public final class SaveCalWorld {

    private SaveCalWorld() {
    }

    public static JSONObject example() throws Exception {
        // Parsed anew on each call, so every test starts from an unedited copy.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/savecaldata.json"))));
    }

    /** The cached BatchCalResultParamVO of the example. */
    public static JSONObject batch(JSONObject world) {
        // The cache key calbatch_result_7001 leads to the result_cache_key object; it is returned
        // live, so changes to it reach run().
        return world.getJSONObject("cache").getJSONObject("calbatch_result_7001").getJSONObject("result_cache_key");
    }

    public static JSONObject message(JSONObject world) {
        // The first call argument is the save message; tests set calType and resultcheck on it.
        return world.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(JSONObject world) throws Exception {
        // Everything outside "data" in the launcher result, such as "thrown", is dropped here.
        return (Map<String, Object>) Launcher.run(world.toJSONString()).get("data");
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Map<String, Object> data, String entity) {
        // An entity the run never wrote gives an empty list, so tests can assert emptiness without
        // null checks.
        return (List<Map<String, Object>>) data.getOrDefault(entity, List.of());
    }

    public static Map<String, Object> row(Map<String, Object> data, String entity, String key, Object value) {
        // equals is called on the given value, so it must have the stored type, for example 101L
        // rather than 101; no match gives null.
        return rows(data, entity).stream().filter(r -> value.equals(r.get(key))).findFirst().orElse(null);
    }

    /** Entry values of one caltable entry collection: item id -> stored value, as plain text. */
    @SuppressWarnings("unchecked")
    public static Map<Long, String> values(Map<String, Object> calTable, String entry, String itemKey, String valueKey) {
        Map<Long, String> values = new TreeMap<>();
        // An entry collection missing from the table throws a NullPointerException here.
        for (Map<String, Object> row : (List<Map<String, Object>>) calTable.get(entry)) {
            Object value = row.get(valueKey);
            // Keys are cast to Long. BigDecimal values are normalised, so 5000.00 becomes "5000",
            // while other values, null included, go through String.valueOf. Rows with the same key
            // overwrite earlier ones.
            values.put((Long) row.get(itemKey),
                value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
        }
        return values;
    }

    /** Persons 101 and 102 saved with their item values, 103 failed with its formula's message. */
    public static void assertBatchSaved(Map<String, Object> data) {
        Map<String, Object> table101 = row(data, "hsas_caltable", "calpersonid", 101L);
        Map<String, Object> table102 = row(data, "hsas_caltable", "calpersonid", 102L);
        // Item 1002 keeps three decimals, 500.005, so the save must not round it.
        assertEquals(Map.of(1001L, "5000", 1002L, "500.005", 1003L, "5500.01"),
            values(table101, "hsas_caltableentry", "salaryitem", "calamountvalue"));
        assertEquals(Map.of(1001L, "4000", 1002L, "400", 1003L, "4400"),
            values(table102, "hsas_caltableentry", "salaryitem", "calamountvalue"));
        assertEquals(Map.of(2001L, "5000"), values(table101, "hsas_calbsentry", "bizitem", "bscalamountvalue"));
        assertNull(row(data, "hsas_caltable", "calpersonid", 103L));

        Map<String, Object> person101 = row(data, "hsas_calperson", "id", 101L);
        assertEquals("5", person101.get("calstatus"));
        // The person points at its saved table through calresultid.
        assertEquals(table101.get("id"), person101.get("calresultid"));
        assertEquals("5", row(data, "hsas_calperson", "id", 102L).get("calstatus"));
        assertEquals("6", row(data, "hsas_calperson", "id", 103L).get("calstatus"));

        assertEquals("1", row(data, "hsas_caldetail", "calpersonid", 101L).get("calstatus"));
        assertEquals("1", row(data, "hsas_caldetail", "calpersonid", 102L).get("calstatus"));
        Map<String, Object> detail103 = row(data, "hsas_caldetail", "calpersonid", 103L);
        assertEquals("2", detail103.get("calstatus"));
        assertEquals("Formula of item NETPAY failed: / by zero", detail103.get("failmsg"));

        Map<String, Object> record = rows(data, "hsas_calrecord").get(0);
        // Two successes, one failure, and record status "2".
        assertEquals("2 1 2", record.get("sucesscount") + " " + record.get("failcount") + " " + record.get("calstatus"));
        assertTrue(rows(data, "hsas_salarycalmutex").isEmpty());
        // The salary result of the table carries the rule's total salary item (1003).
        assertEquals(0, new BigDecimal("5500.01").compareTo(
            (BigDecimal) row(data, "hsas_salaryresult", "caltableid", table101.get("id")).get("totalsalary")));
        // The first operation log row must have type "4".
        assertEquals("4", rows(data, "hsas_caloperation").get(0).get("optype"));
        // The saved persons' salary files record this period once for the task's scene.
        assertEquals(1, ((List<?>) row(data, "hsas_caltimerecord", "salaryfile", 501L).get("sceneentity")).size());
    }
}
