/*
 * Part of the platform stand-in: the settings of the world file (system, salary and app
 * parameters, the tax service URL), read by the parameter stand-ins.
 */
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private Settings() {
    }

    public static Object get(String key) {
        return VALUES.get(key);
    }

    public static void putAll(Map<String, Object> values) {
        if (values != null) {
            VALUES.putAll(values);
        }
    }

    public static void clear() {
        VALUES.clear();
    }
}
