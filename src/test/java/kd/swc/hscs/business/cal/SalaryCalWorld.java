package kd.swc.hscs.business.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * The calculation world of examples/salarycal.json (task 9001, record 8001, batch 7001, persons
 * 4100000101 to 4100000103 with base pay 5000.05 / 4000 / 3000 and 21 / 20 / 0 days) and short views
 * of a run's output.
 */
public final class SalaryCalWorld {
    public static final List<Long> PERSONS = List.of(4100000101L, 4100000102L, 4100000103L);

    private SalaryCalWorld() {
    }

    public static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/salarycal.json")), "UTF-8"));
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Map<String, Object> out, String entity) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) out.get("data")).get(entity);
        return rows == null ? List.of() : rows;
    }

    /** Per person the saved amounts by salary item id, e.g. {4100000101={1001=5000.05, ...}}. */
    @SuppressWarnings("unchecked")
    public static Map<Object, Map<Object, Object>> results(Map<String, Object> out) {
        Map<Object, Map<Object, Object>> results = new TreeMap<>();
        for (Map<String, Object> table : rows(out, "hsas_caltable")) {
            Map<Object, Object> items = results.computeIfAbsent(table.get("calpersonid"), k -> new TreeMap<>());
            for (Map<String, Object> entry : (List<Map<String, Object>>) table.get("hsas_caltableentry")) {
                items.put(entry.get("salaryitem"), new BigDecimal(String.valueOf(entry.get("calamountvalue"))).stripTrailingZeros().toPlainString());
            }
        }
        return results;
    }

    /** Per person "calstatus failtype errorelement failmsg" of the detail rows. */
    public static Map<Object, String> details(Map<String, Object> out) {
        Map<Object, String> details = new TreeMap<>();
        rows(out, "hsas_caldetail").forEach(d -> details.put(d.get("calpersonid"),
            d.get("calstatus") + " " + d.get("failtype") + " " + d.get("errorelement") + " " + d.get("failmsg")));
        return details;
    }

    public static Map<Object, Object> personStates(Map<String, Object> out) {
        Map<Object, Object> states = new TreeMap<>();
        rows(out, "hsas_calperson").forEach(p -> states.put(p.get("id"), p.get("calstatus")));
        return states;
    }

    /**
     * The example's outcome: base pay from the business data, bonus 10% of it, day rate base / days
     * and gross base + bonus saved for 4100000101 and 4100000102; 4100000103 (0 days) failed by the
     * day-rate formula.
     */
    public static void assertCalculated(Map<String, Object> out) {
        assertEquals("{4100000101={1001=5000.05, 1002=500.01, 1003=238.1, 1004=5500.06},"
            + " 4100000102={1001=4000, 1002=400, 1003=200, 1004=4400}}", results(out).toString());
        assertEquals("{4100000101=5, 4100000102=5, 4100000103=6}", personStates(out).toString());
        Map<Object, String> details = details(out);
        assertEquals("1 null null null", details.get(4100000101L));
        assertEquals("1 null null null", details.get(4100000102L));
        String failed = details.get(4100000103L);
        assertTrue(failed.startsWith("2 3 Day rate formula 计算公式“"), failed);
        assertTrue(failed.contains("除数为0"), failed);
    }

    public static Map<String, Object> run(JSONObject world) throws Exception {
        return Launcher.run(world.toJSONString());
    }
}
