/*
 * Stand-in for the platform's array helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> T[] addAll(T[] first, T[] second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
