package kd.swc.hscs.business.cal.fetchdata.custfetch;

import static kd.swc.hscs.business.cal.SalaryCalWorld.details;
import static kd.swc.hscs.business.cal.SalaryCalWorld.rows;
import static kd.swc.hscs.business.cal.SalaryCalWorld.run;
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

/**
 * The custom fetch plug-in in a calculation, with examples/custfetch.json: the fetch
 * configuration CF-ORG-LEVEL names the plug-in, which gets each person's department number
 * (fetched from the person by FC-DEPT), a date and a level, and its organisation name feeds the
 * text item "Division" (1006). Organisations: Group > Sales division > Sales East > Sales East
 * team 1 (person 101) and Group > Research division > Research team 2 (person 102).
 */
class FetchAssignLevelOrgServiceImplTest {
    private static JSONObject world(int inputRow, String key, String value) throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/custfetch.json")), "UTF-8"));
        JSONObject config = world.getJSONObject("data").getJSONArray("hsbs_custfetchconfig").getJSONObject(0);
        JSONArray inputs = config.getJSONArray("inputfieldentry");
        (inputRow < 0 ? config : inputs.getJSONObject(inputRow)).put(key, value);
        return world;
    }

    /** Per person the saved text of the Division item. */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> divisions(Map<String, Object> out) {
        Map<Object, Object> divisions = new TreeMap<>();
        for (Map<String, Object> table : rows(out, "hsas_caltable")) {
            ((List<Map<String, Object>>) table.get("hsas_caltableentry")).stream().filter(e -> Long.valueOf(1006L).equals(e.get("salaryitem")))
                .forEach(e -> divisions.put(table.get("calpersonid"), e.get("textvalue")));
        }
        return divisions;
    }

    @Test
    void eachPersonGetsTheOrganisationAtLevelTwo() throws Exception {
        assertEquals("{101=Sales division, 102=Research division}", divisions(run(world(2, "inputparamfixedvalue", "2"))).toString());
    }

    @Test
    void theLevelAndDatePickTheOrganisationAndAClassNotAPlugInFailsTheFetch() throws Exception {
        assertEquals("{101=Sales East team 1}", divisions(run(world(2, "inputparamfixedvalue", "4"))).toString());
        assertEquals("{}", divisions(run(world(1, "inputparamfixedvalue", "2019-12-31"))).toString());
        Map<String, Object> out = run(world(-1, "fetchpath", "kd.swc.hscs.business.cal.custfunc.PayDaysService"));
        assertEquals("2 1 取数 插件取数配置“CF-ORG-LEVEL”请按二开文档规范要求实现特定接口。", details(out).get(101L));
    }
}
