/*
 * Stand-in for the SDK's immutable key/value pair.
 */
package kd.sdk.swc.hcdm.common;

public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
