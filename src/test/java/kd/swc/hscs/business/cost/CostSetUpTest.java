/*
 * Runs the cost set-up from examples/costsetup.json through Launcher.run and checks the resulting
 * set-up rows. The second test adds configurations both as entity rows in pcs_costsegstore and as
 * SQL statements appended to the world's sql list. setUps flattens pcs_costsetuprst into sorted
 * maps, so a whole result is compared as one string.
 */
package kd.swc.hscs.business.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** The cost set-up, started as the cost app starts it, with the world of examples/costsetup.json. */
class CostSetUpTest {

    @Test
    void setUpFollowsTheSalaryFileAndDepartmentConfigurations() throws Exception {
        // The world is run unchanged.
        Map<String, Object> out = Launcher.run(world().toJSONString());

        // 501 is configured at its salary file, 502 only at its department, 503 nowhere: no set-up.
        assertEquals("{501_201={11.21=60, 12.21=40}, 501_202={11.21=60, 12.21=40}, 502_201={13.22=100}, "
            + "502_202={13.22=100}}", setUps(out).toString());
        // The allocation and the cost record both end with costtaskstatus 1.
        assertEquals("1", rows(out, "pcs_costallocation").get(0).get("costtaskstatus"));
        assertEquals("1", rows(out, "pcs_costrecord").get(0).get("costtaskstatus"));
        // Three constant rows, matching the three distinct dimension keys above: 11.21, 12.21 and
        // 13.22.
        assertEquals(3, rows(out, "pcs_costsetupconst").size());
    }

    @Test
    void salaryFileOutranksDepartmentAndPartialConfigurationsSuperpose() throws Exception {
        JSONObject world = world();
        // 501's department now has a full configuration too; 502's salary file one that fills only segment 1.
        world.getJSONObject("data").getJSONArray("pcs_costsegstore").addAll(JSON.parseArray(
            "[{\"id\": 904, \"segment1\": \"14||CC4\"}, {\"id\": 905, \"segment1\": \"15||CC5\"}]"));
        // Each configuration is a header row with null dates plus a dated row valid from
        // 2024-01-01 to 2999-12-31. Its entries point at segment stores 903, 904 and 905 with
        // their percentages.
        world.getJSONArray("sql").addAll(List.of(
            "insert into T_PCS_COSTCFG values (1021, 701, 1050, 70, 701, 9, 1021, null, null, '1', '1', '1')",
            "insert into T_PCS_COSTCFG values (1022, 701, 1050, 70, 701, 9, 1021, '2024-01-01', '2999-12-31', '1', '0', '1')",
            "insert into T_PCS_COSTCFGENT values (1022, 10221, 'CC3.P2', 100, 903)",
            "insert into T_PCS_COSTCFG values (1031, 502, 1070, 70, 502, 9, 1031, null, null, '1', '1', '1')",
            "insert into T_PCS_COSTCFG values (1032, 502, 1070, 70, 502, 9, 1031, '2024-01-01', '2999-12-31', '1', '0', '1')",
            "insert into T_PCS_COSTCFGENT values (1032, 10321, 'CC4', 70, 904)",
            "insert into T_PCS_COSTCFGENT values (1032, 10322, 'CC5', 30, 905)"));
        Map<String, Object> out = Launcher.run(world.toJSONString());

        // 502: segment 1 from its salary file, segment 2 from its department, 70/30 times 100.
        assertEquals("{501_201={11.21=60, 12.21=40}, 501_202={11.21=60, 12.21=40}, 502_201={14.22=70, 15.22=30}, "
            + "502_202={14.22=70, 15.22=30}}", setUps(out).toString());
    }

    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/costsetup.json"))));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> out, String entity) {
        return ((Map<String, List<Map<String, Object>>>) out.get("data")).get(entity);
    }

    /** "file_item" to the set-up's dimension ids to percentage. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> setUps(Map<String, Object> out) {
        // TreeMap keeps both levels sorted, so toString gives a stable string to compare.
        Map<String, Map<String, String>> setUps = new TreeMap<>();
        for (Map<String, Object> rst : rows(out, "pcs_costsetuprst")) {
            Map<String, String> entries = new TreeMap<>();
            for (Map<String, Object> entry : (List<Map<String, Object>>) rst.get("entryentity")) {
                entries.put((String) entry.get("costsetupconstidval"),
                    ((BigDecimal) entry.get("percentage")).stripTrailingZeros().toPlainString());
            }
            // The key is salary file id, then salary item id; a second result for the same pair
            // would replace the first.
            setUps.put(((Map<?, ?>) rst.get("salaryfile")).get("id") + "_" + ((Map<?, ?>) rst.get("salaryitem")).get("id"),
                entries);
        }
        return setUps;
    }
}
