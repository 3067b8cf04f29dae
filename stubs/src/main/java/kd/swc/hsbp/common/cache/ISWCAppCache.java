/*
 * Stand-in for the payroll base module's app cache region.
 */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);

    void clear();
}
