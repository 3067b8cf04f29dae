/*
 * Stand-in for the payroll base module's list utilities: emptiness, splitting into consecutive
 * chunks and joining with a separator.
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SWCListUtils {
    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** Consecutive chunks of at most size elements, in order; an empty list gives no chunk. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return chunks;
        }
        int step = size <= 0 ? list.size() : size;
        for (int from = 0; from < list.size(); from += step) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(list.size(), from + step))));
        }
        return chunks;
    }

    public static String join(Collection<String> c, String sep) {
        return c == null ? "" : String.join(sep, c);
    }
}
