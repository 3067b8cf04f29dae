/*
 * Stand-in for the SDK's key/value pair: the platform's pair.
 */
package kd.sdk.swc.hcdm.common;

public class Pair<K, V> extends kd.bos.util.Pair<K, V> {
    public Pair(K key, V value) {
        super(key, value);
    }
}
