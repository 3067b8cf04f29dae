/*
 * Stand-in for the platform's app cache: in-memory regions by app id.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return REGIONS.computeIfAbsent(appId, k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            public void put(String key, Object value) {
                values.put(key, value);
            }

            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
