/*
 * Tests the annual one-time bonus split. The run helper puts the arguments into the example
 * world's call and runs it through Launcher, returning either the thrown message or the returned
 * number without trailing zeros. The split helper calls the service directly with salary, bonus,
 * adjust type, range and output mode, where a null adjust type or range stays null.
 */
package kd.swc.hscs.business.cal.custfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** The annual one-time bonus split against the tax rate table. */
class OneTimeBonusCalForYearServiceTest {
    private static Object run(Object... args) throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/onetimebonus.json")), "UTF-8"));
        world.getJSONObject("call").put("args", args);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        return out.containsKey("thrown") ? out.get("thrown") : new BigDecimal(String.valueOf(out.get("return"))).stripTrailingZeros().toPlainString();
    }

    private static String split(String salary, String bonus, String adjustType, String range, String output) {
        BigDecimal result = new OneTimeBonusCalForYearService().oneTimeBonusCalForYear(new BigDecimal(salary), new BigDecimal(bonus),
            adjustType == null ? null : new BigDecimal(adjustType), range == null ? null : new BigDecimal(range), new BigDecimal(output));
        return result.stripTrailingZeros().toPlainString();
    }

    @Test
    void lowersTheBonusToTheBandLimitWithTheLowestTaxAndRefusesAnUnknownAdjustMode() throws Exception {
        // 100000 + 60000: taxed as is 13270; with the bonus at 36000 (3%) and 124000 as income 10960.
        assertEquals("36000", run(100000, 60000, 0, null, 0));
        // Output mode 3 returns the tax saved, 13270 − 10960 = 2310.
        assertEquals("2310", run(100000, 60000, 0, null, 3));
        // Adjust type 2 is refused with an error about the adjust mode value.
        assertEquals("函数“全年一次性奖金税优测算”计算失败：入参“税优调整模式”值不匹配。", run(100000, 60000, 2, null, 0));
    }

    @Test
    void bandLimitsAreInclusiveAndRaisingTheBonusNeedsModeOneWithinTheRange() {
        // A bonus of exactly 36000 gives 0 in output mode 1 and 36000.01 gives 0.01, so the 36000
        // limit is inclusive.
        assertEquals("0", split("100000", "36000", "0", null, "1"));
        assertEquals("0.01", split("100000", "36000.01", "0", null, "1"));
        assertEquals("30000", split("200000", "30000", "0", null, "0"));
        // With adjust type 1 and no range, the bonus is raised from 30000 to 86000. With a range
        // of 6000 it rises only to 36000.
        assertEquals("86000", split("200000", "30000", "1", null, "0"));
        assertEquals("20270", split("200000", "30000", "1", null, "2"));
        assertEquals("36000", split("200000", "30000", "1", "6000", "0"));
        // With a null adjust type and a salary of −50000, output mode 1 returns the whole bonus of
        // 20000.
        assertEquals("20000", split("-50000", "20000", null, null, "1"));
    }
}
