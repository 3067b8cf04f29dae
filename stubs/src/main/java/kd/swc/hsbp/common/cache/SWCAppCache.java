/*
 * Stand-in for the payroll base module's app cache: in-memory regions that keep values as JSON,
 * since callers put a bean and read it back as a Map. Whole numbers are read back as Integer when
 * they fit, else as Long.
 */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private SWCAppCache() {
    }

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new SWCAppCache());
    }

    /** Puts values given by the world file; done by the launcher. */
    public static void load(Map<String, Map<String, Object>> regions) {
        if (regions != null) {
            regions.forEach((region, entries) -> entries.forEach((k, v) -> get(region).put(k, v)));
        }
    }

    public static void reset() {
        REGIONS.clear();
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String json = values.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void clear() {
        values.clear();
    }
}
