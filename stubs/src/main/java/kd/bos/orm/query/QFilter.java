/*
 * Stand-in for the platform's query filter: property, operator and value, with and/or nests that
 * change the receiver. The stand-in's store matches it against objects in memory.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * This stub reads only three space-separated words and takes the third as a literal string,
     * ignoring params. The platform instead fills ? placeholders from params, so "status = ?" here
     * compares status with the text "?".
     */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+");
        return new QFilter(parts[0], parts[1], parts[2]);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            c.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Whether an object meets this filter and its nests, taken from left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> actual = property.matches("-?\\d+")
            ? java.util.Collections.singletonList(property) : Values.resolveAll(obj, property);
        switch (cp) {
            case "!=":
            case "<>":
            case "not in":
            case "not like":
                return actual.stream().noneMatch(a -> matches(positive(cp), a));
            default:
                return actual.stream().anyMatch(a -> matches(cp, a));
        }
    }

    private static String positive(String cp) {
        return cp.equals("not in") ? "in" : cp.equals("not like") ? "like" : "=";
    }

    private boolean matches(String op, Object a) {
        switch (op) {
            case "=":
                return Values.eq(a, value);
            case "in":
                Collection<?> options = Values.asCollection(value);
                return options.stream().anyMatch(o -> Values.eq(a, o));
            case ">":
            case ">=":
            case "<":
            case "<=":
                Object p = Values.plain(a);
                if (p == null || value == null) {
                    return false;
                }
                Integer c = Values.compare(p, value);
                return c != null && (op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return a != null && Pattern.compile(regex, Pattern.DOTALL).matcher(Values.toStr(a)).matches();
            case "is null":
                return Values.eq(a, null);
            case "is not null":
                return !Values.eq(a, null);
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + op);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
