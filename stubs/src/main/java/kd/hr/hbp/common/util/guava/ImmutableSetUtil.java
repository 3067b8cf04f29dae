/*
 * Stand-in for the HR layer's immutable set builder, with the arities that the module calls.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSetUtil {
    private ImmutableSetUtil() {
    }

    public static <E> Set<E> of(E e1) {
        return Collections.singleton(e1);
    }

    public static <E> Set<E> of(E e1, E e2) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(e1, e2)));
    }

    @SafeVarargs
    public static <E> Set<E> of(E e1, E e2, E e3, E e4, E e5, E e6, E... others) {
        Set<E> all = new LinkedHashSet<>(Arrays.asList(e1, e2, e3, e4, e5, e6));
        all.addAll(Arrays.asList(others));
        return Collections.unmodifiableSet(all);
    }
}
