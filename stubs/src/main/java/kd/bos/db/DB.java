/*
 * Stand-in for the platform's database access: increasing ids and raw SQL on the in-memory H2
 * database.
 */
package kd.bos.db;

import host.DataStore;
import host.Sql;
import kd.bos.algo.DataSet;

public final class DB {
    private DB() {
    }

    public static Long genLongId(String name) {
        return DataStore.nextId();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.query(sql, params));
    }
}
