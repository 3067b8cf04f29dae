/*
 * Stand-in for the HR layer's thread-safe set that allows null.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NullableConcurrentHashSet<T> extends java.util.AbstractSet<T> {
    private final Set<T> values;

    public NullableConcurrentHashSet(int capacity) {
        values = Collections.synchronizedSet(new HashSet<>(capacity));
    }

    @Override
    public boolean add(T value) {
        return values.add(value);
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return values.iterator();
    }

    @Override
    public int size() {
        return values.size();
    }
}
