/*
 * Stand-in for the payroll base module's date comparisons. They compare calendar days (the
 * time of day is ignored); a null date is neither before nor after anything, and two nulls are
 * equal.
 */
package kd.swc.hsbp.common.util;

import java.util.Date;

public final class SWCDateUtils {
    private SWCDateUtils() {
    }

    public static boolean after(Date a, Date b) {
        return a != null && b != null && day(a).after(day(b));
    }

    public static boolean before(Date a, Date b) {
        return a != null && b != null && day(a).before(day(b));
    }

    public static boolean isEqual(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return day(a).equals(day(b));
    }

    private static Date day(Date d) {
        return SWCDateTimeUtils.getDateWithoutMinTs(d);
    }
}
