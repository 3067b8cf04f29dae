/*
 * Stand-in for the payroll base module's date-time utilities: parsing, formatting and day/month
 * arithmetic in the JVM's time zone. The default text form is "yyyy-MM-dd". A null or blank
 * input gives null; text that can't be read throws ParseException.
 */
package kd.swc.hsbp.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SWCDateTimeUtils {
    private static final String DAY = "yyyy-MM-dd";
    /** Forms that the one-argument parseDate reads: day texts, date-times and Date.toString(). */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private SWCDateTimeUtils() {
    }

    /** Reads the forms above, and epoch milliseconds as written by a JSON serializer. */
    public static Date parseDate(String s) throws ParseException {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String text = s.trim();
        if (text.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : PATTERNS) {
            ParsePosition pos = new ParsePosition(0);
            Date d = formatter(pattern, null).parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        throw new ParseException("Unparseable date: \"" + s + "\"", 0);
    }

    public static Date parseDate(String s, String pattern) throws ParseException {
        return parseDate(s, pattern, null);
    }

    public static Date parseDate(String s, String pattern, TimeZone tz) throws ParseException {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return formatter(pattern, tz).parse(s.trim());
    }

    public static String format(Date d, String pattern) {
        return d == null ? null : formatter(pattern, null).format(d);
    }

    public static String format(Date d) {
        return format(d, DAY);
    }

    public static String formatDate(Date d) {
        return format(d, DAY);
    }

    /** The date cut to what the pattern shows, e.g. "yyyy-MM-dd" drops the time of day. */
    public static Date formatDateToDate(Date d, String pattern) throws ParseException {
        return d == null ? null : parseDate(format(d, pattern), pattern);
    }

    public static Date getDateWithoutMinTs(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = calendar(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getTodayDateWithoutTime() {
        return getDateWithoutMinTs(new Date());
    }

    public static Date firstDayOfMonth(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = calendar(getDateWithoutMinTs(d));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date lastDayOfMonth(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = calendar(getDateWithoutMinTs(d));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date addDay(Date d, long days) {
        if (d == null) {
            return null;
        }
        Calendar c = calendar(d);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    public static int getYear(Date d) {
        return calendar(d).get(Calendar.YEAR);
    }

    /** Month of the year, 1 to 12. */
    public static int getMonth(Date d) {
        return calendar(d).get(Calendar.MONTH) + 1;
    }

    /** Milliseconds as seconds, e.g. 1500 gives 1.500. */
    public static BigDecimal secondsTo(long millis) {
        return BigDecimal.valueOf(millis, 3);
    }

    private static SimpleDateFormat formatter(String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        if (tz != null) {
            f.setTimeZone(tz);
        }
        return f;
    }

    private static Calendar calendar(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }
}
