/*
 * Stand-in for the payroll base module's pair of values: the platform's pair (with bean
 * accessors, so it can be read back from JSON).
 */
package kd.swc.hsbp.business.util;

public class Pair<K, V> extends kd.bos.util.Pair<K, V> {
    public Pair() {
    }

    public Pair(K key, V value) {
        super(key, value);
    }
}
