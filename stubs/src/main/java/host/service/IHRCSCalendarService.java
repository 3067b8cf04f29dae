/*
 * Stand-in for the HR common app's (HRCS) calendar service. getCalendarDataWithDay(planId, start,
 * end) answers, from the stored working_plan row with that id, the day type of each day of the
 * range ("yyyy-MM-dd" -> "1" workday, "2" rest day, "3" holiday): the type of a dated row of the
 * plan's "dayentry" ({date, daytype}) if there is one, else "2" on the week days listed in the
 * plan's "restdays" (ISO numbers, e.g. "6,7"), else "1". Days outside the plan's startdate..enddate
 * are left out; an unknown plan gives an empty map.
 */
package host.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHRCSCalendarService {
    private IHRCSCalendarService() {
    }

    public static Object getCalendarDataWithDay(Object[] args) {
        Map<String, String> days = new LinkedHashMap<>();
        List<DynamicObject> plans = DataStore.find("working_plan",
            new QFilter[] {new QFilter("id", "=", Values.toLong(args[0]))}, null, 1);
        if (plans.isEmpty()) {
            return days;
        }
        DynamicObject plan = plans.get(0);
        LocalDate from = max(day((Date) args[1]), day(plan.getDate("startdate")));
        LocalDate to = min(day((Date) args[2]), day(plan.getDate("enddate")));
        List<String> restDays = Arrays.asList(String.valueOf(plan.getString("restdays")).split("\\s*,\\s*"));
        Map<LocalDate, String> dated = new LinkedHashMap<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("dayentry")) {
            dated.put(day(row.getDate("date")), row.getString("daytype"));
        }
        for (LocalDate d = from; d != null && to != null && !d.isAfter(to); d = d.plusDays(1)) {
            String type = dated.get(d);
            if (type == null) {
                type = restDays.contains(String.valueOf(d.getDayOfWeek().getValue())) ? "2" : "1";
            }
            days.put(d.toString(), type);
        }
        return days;
    }

    private static LocalDate day(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate max(LocalDate a, LocalDate b) {
        return a == null || b != null && b.isAfter(a) ? b : a;
    }

    private static LocalDate min(LocalDate a, LocalDate b) {
        return a == null || b != null && b.isBefore(a) ? b : a;
    }
}
