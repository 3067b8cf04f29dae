/*
 * Runs the pretaxcal example once and inspects the per-person list under "return". It checks the
 * first person's item values, the ids and success flag of the first and third persons, and that no
 * hsas_caltable rows were written. A second case replaces the arguments with an empty person list
 * and expects the refusal message.
 */
package kd.swc.hscs.business.cal.service;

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

import kd.swc.hscs.business.cal.SalaryCalWorld;

/** Pre-tax calculation as a service on the calculation example's task: results returned, none saved. */
class PreTaxCalServiceTest {
    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/pretaxcal.json")), "UTF-8"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void returnsEachPersonsItemsWithoutSavingResults() throws Exception {
        Map<String, Object> out = SalaryCalWorld.run(world());
        List<Map<String, Object>> persons = (List<Map<String, Object>>) out.get("return");
        assertEquals(3, persons.size());
        // The TreeMap sorts items by id, and each value is normalised to plain text.
        Map<Object, Object> items = new TreeMap<>();
        ((List<Map<String, Object>>) persons.get(0).get("itemList")).forEach(i -> items.put(i.get("salaryItemId"),
            new BigDecimal(String.valueOf(i.get("itemValue"))).stripTrailingZeros().toPlainString()));
        assertEquals("{1001=5000.05, 1002=500.01, 1003=238.1, 1004=5500.06}", items.toString());
        assertEquals(List.of(101L, 501L, true), List.of(persons.get(0).get("calPersonId"), persons.get(0).get("salaryFileId"), persons.get(0).get("success")));
        // Person 103 comes back with success false and an empty item list.
        assertEquals(List.of(103L, 503L, false), List.of(persons.get(2).get("calPersonId"), persons.get(2).get("salaryFileId"), persons.get(2).get("success")));
        assertEquals(List.of(), persons.get(2).get("itemList"));
        assertEquals(List.of(), SalaryCalWorld.rows(out, "hsas_caltable"));
    }

    @Test
    void aRequestWithoutPersonsIsRefused() throws Exception {
        JSONObject world = world();
        // The arguments are task 9001, an empty person list and the type preTaxCal.
        world.getJSONObject("call").put("args", JSON.parseArray("[9001, [], 'preTaxCal']"));
        assertEquals("入参不能为空。", SalaryCalWorld.run(world).get("thrown"));
    }
}
