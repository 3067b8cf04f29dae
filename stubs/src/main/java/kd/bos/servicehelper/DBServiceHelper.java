/*
 * Stand-in for the platform's id service.
 */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String name, int count) {
        return DB.genLongIds(name, count);
    }
}
