/*
 * Stand-in for the payroll base module's JSON utilities, on fastjson. Failures of the JSON
 * library surface as IOException, as the callers expect.
 */
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

public final class SWCJSONUtils {
    private SWCJSONUtils() {
    }

    public static String toString(Object o) throws IOException {
        try {
            return JSON.toJSONString(o);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A JSON array read as a collection of collClass (a List, or a Set when collClass is one) with
     * elements of elemClass; blank text gives an empty collection.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> collClass, Class<?> elemClass) throws IOException {
        Collection<Object> result = Set.class.isAssignableFrom(collClass) ? new LinkedHashSet<>() : new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return (T) result;
        }
        try {
            List<?> items = JSON.parseArray(json, elemClass);
            if (items != null) {
                result.addAll(items);
            }
            return (T) result;
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
