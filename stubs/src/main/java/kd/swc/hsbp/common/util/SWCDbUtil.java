/*
 * Stand-in for the payroll base module's raw SQL helper, on the in-memory H2 database.
 */
package kd.swc.hsbp.common.util;

import java.util.List;

import host.Sql;
import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;

/**
 * Passes all SQL to Sql, ignoring route and key; batches run per row.
 */
public final class SWCDbUtil {
    private SWCDbUtil() {
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        Sql.update(sql, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        for (Object[] p : params) {
            Sql.update(sql, p);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.query(sql, params));
    }
}
