/*
 * Part of the platform stand-in: value conversions and comparisons shared by the stand-in's
 * DynamicObject getters, QFilter matching, orderBy sorting and the launcher's JSON reading.
 */
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Converts loosely typed values (numbers, digit strings, dates, booleans and references, which
 * count as their "id") to long, text, decimal, boolean or date, and compares them after `plain`
 * has normalised both sides. `eq` treats any two blanks as equal (null, empty or whitespace text,
 * numeric zero, false), so 0, "" and null all match. `compare` orders numbers numerically even
 * when they come as digit strings, orders dates through `toDate`, and falls back to text order; it
 * gives null when a date can't be parsed. `resolveAll` follows a dotted path through entry rows
 * and references, loading the stored row from `DataStore` when a reference holds only its id.
 */
public final class Values {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).get("id"));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static String toStr(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).get("id"));
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERNS[0]).format((Date) v);
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).get("id"));
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                if (s.length() == pattern.replace("'", "").length()) {
                    return f.parse(s);
                }
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** A value as it takes part in a comparison: references by their id, blanks as null. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v) || (v instanceof String && ((String) v).trim().isEmpty())
            || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0)
            || Boolean.FALSE.equals(v);
    }

    private static boolean numeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return !s.isEmpty() && s.matches("-?\\d+(\\.\\d+)?");
        }
        return false;
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (blank(a) && blank(b)) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a) == toBool(b);
        }
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /** Compares two values of the same kind; null when they can't be ordered. Nulls sort first. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** Every value that a dotted path reaches from an object, through references and all entry rows. */
    public static List<Object> resolveAll(DynamicObject obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        if (obj.containsProperty(path)) {
            return Collections.singletonList(obj.get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(null);
        }
        Object head = obj.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) head) {
                all.addAll(resolveAll(row, rest));
            }
            return all;
        }
        if (head instanceof DynamicObject && !onlyId((DynamicObject) head)) {
            return resolveAll((DynamicObject) head, rest);
        }
        // A reference that holds only its id, or is a bare id: the stored row it points to.
        Object id = head instanceof DynamicObject ? ((DynamicObject) head).get("id") : head;
        if (id != null && !"id".equals(rest)) {
            DynamicObject ref = DataStore.referenced(path.substring(0, dot), id);
            return ref == null ? Collections.singletonList(null) : resolveAll(ref, rest);
        }
        return Collections.singletonList(id);
    }

    private static boolean onlyId(DynamicObject obj) {
        return obj.values().size() == 1 && obj.values().containsKey("id");
    }

    /** A filter value given as a collection or array, as a collection. */
    public static Collection<?> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        return Collections.singletonList(v);
    }
}
