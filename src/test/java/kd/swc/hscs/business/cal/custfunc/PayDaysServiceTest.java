/*
 * Tests pay-day counting against the working plan in the example world. The helper puts the
 * arguments into the call, runs it through Launcher, and returns either the thrown message or the
 * return value as text. With four arguments, working days and holidays are counted. Longer calls
 * add three flags for working, rest and holiday days, then the name of the method to call.
 */
package kd.swc.hscs.business.cal.custfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/**
 * Pay days from a working plan's calendar, with the plan of examples/paydays.json: weekends
 * are rest days, 4 and 5 April 2024 holidays and Sunday 7 April a working day; 1 to 10 April has
 * 7 working days, 1 rest day and 2 holidays.
 */
class PayDaysServiceTest {
    private static Object payDays(Object... args) throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/paydays.json")), "UTF-8"));
        world.getJSONObject("call").put("args", args);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        return out.containsKey("thrown") ? out.get("thrown") : String.valueOf(out.get("return"));
    }

    @Test
    void countsWorkingDaysAndHolidaysButNotRestDays() throws Exception {
        // 7 working days plus 2 holidays gives 9. The rest day is not counted.
        assertEquals("9", payDays(8001, "WP-STD", "2024-04-01", "2024-04-10"));
        assertEquals("Pay days: no working plan has this number.", payDays(8001, "WP-NONE", "2024-04-01", "2024-04-10"));
    }

    @Test
    void daysAreCountedByTheChosenDayTypesInEitherDateOrder() throws Exception {
        // The dates are given in reverse order. Counting only working days still gives 7.
        assertEquals("7", payDays(8001, "WP-STD", "2024-04-10", "2024-04-01", true, false, false, "getPayDays"));
        // Counting rest days and holidays gives 1 + 2 = 3.
        assertEquals("3", payDays(8001, "WP-STD", "2024-04-01", "2024-04-10", false, true, true, "getPayDays"));
        // A range running past the plan's days into January 2025 fails instead of counting a
        // partial range.
        assertEquals("Pay days: a day of the range is missing from the working plan.",
            payDays(8001, "WP-STD", "2024-12-30", "2025-01-02", true, false, true, "getPayDays"));
        // getDays rejects an empty plan number with its own message.
        assertEquals("Day count: the working plan number is empty.", payDays(8001, "", "2024-04-01", "2024-04-10", true, true, true, "getDays"));
    }
}
