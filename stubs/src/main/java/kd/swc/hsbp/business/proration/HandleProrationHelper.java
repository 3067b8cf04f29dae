/*
 * Stand-in for the payroll base module's proration helper: a date moved to a given time of day.
 */
package kd.swc.hsbp.business.proration;

import java.util.Calendar;
import java.util.Date;

public final class HandleProrationHelper {
    private HandleProrationHelper() {
    }

    /** The same day at the time "HH:mm:ss" (minutes and seconds may be left out), e.g. "23:59:59". */
    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        c.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        c.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
