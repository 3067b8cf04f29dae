/*
 * Stand-in for the payroll base module's salary parameters: each parameter is a map in the world
 * file's settings, under its number (or its id as text). A missing parameter gives an empty map.
 * Whole numbers that fit an int are handed out as Integer, as callers cast them.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import host.Settings;

public final class SWCSalaryParameterServiceHelper {
    private SWCSalaryParameterServiceHelper() {
    }

    public static Map<String, Object> getSalaryParam(String paramNumber) {
        Map<String, Object> params = new HashMap<>(16);
        Object value = Settings.get(paramNumber);
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> params.put(String.valueOf(k), narrow(v)));
        }
        return params;
    }

    public static Map<String, Object> getSalaryParam(Long paramId) {
        return getSalaryParam(String.valueOf(paramId));
    }

    public static Object getSalaryParam(String paramNumber, String key) {
        return getSalaryParam(paramNumber).get(key);
    }

    private static Object narrow(Object v) {
        if (v instanceof Long && (Long) v >= Integer.MIN_VALUE && (Long) v <= Integer.MAX_VALUE) {
            return ((Long) v).intValue();
        }
        return v;
    }
}
