/*
 * Runs the analogcal example through SalaryCalWorld.run, optionally replacing the call arguments
 * with one request object. Returned values are normalised to plain numbers, so 200.00 compares as
 * "200". The tests cover the example request, a zero divisor, a request naming no formula, and
 * fetchItemData on the shared calculation world.
 */
package kd.swc.hscs.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hscs.business.cal.SalaryCalWorld;

/** Simulated calculation of the day-rate formula (base pay / days): values only, nothing saved. */
class AnalogCalServiceTest {
    @SuppressWarnings("unchecked")
    private static Map<String, Object> analog(String request) throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/analogcal.json")), "UTF-8"));
        if (request != null) {
            // The request text uses single quotes, which fastjson parses, and becomes the only
            // call argument.
            world.getJSONObject("call").put("args", new Object[] {JSON.parseObject(request)});
        }
        Map<String, Object> out = SalaryCalWorld.run(world);
        if (out.get("return") instanceof Map) {
            ((Map<String, Object>) out.get("return")).replaceAll((k, v) -> new BigDecimal(String.valueOf(v)).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void returnsTheFormulaValueForEachRequestAndSavesNothing() throws Exception {
        Map<String, Object> out = analog(null);
        assertEquals("{SL_DAYPAY=200, SL_BASE=4200}", out.get("return").toString());
        assertEquals("{}", out.get("data").toString());
    }

    @Test
    void aZeroDivisorStopsTheFormulaAndARequestWithoutFormulaGivesNothing() throws Exception {
        assertEquals("计算公式“Day rate formula”中存在使用除法的表达式，在计算中除数为0，无数学意义，请调整数据后重新计算。",
            analog("{'calPersonId': 101, 'formulaId': 8301, 'SL_BASE': 5500, 'BS_DAYS': 0}").get("thrown"));
        // With no formulaId the returned map is empty rather than an error.
        assertEquals("{}", analog("{'calPersonId': 101, 'SL_BASE': 5500}").get("return").toString());
    }

    @Test
    void fetchesTheFormulaInputsOfAPersonFromTheBusinessData() throws Exception {
        JSONObject world = SalaryCalWorld.world();
        // The arguments are task 9001, person 4100000102, formula 8301 and an empty map; only
        // BS_DAYS comes back as an input.
        world.put("call", JSON.parseObject("{'class': 'kd.swc.hscs.business.cal.service.AnalogCalService', 'method': 'fetchItemData',"
            + " 'new': [], 'args': [9001, 4100000102, 8301, {}]}"));
        assertEquals("{BS_DAYS=20}", SalaryCalWorld.run(world).get("return").toString());
    }
}
