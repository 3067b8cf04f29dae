/*
 * Stand-in for the platform's object checks.
 */
package kd.bos.dataentity.utils;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isEmpty(Object o) {
        return o == null || "".equals(o);
    }
}
