/*
 * Stand-in for the payroll base module's history-model filters. A versioned entity holds one
 * current row per business object (iscurrentversion "1") and its effective-dated version rows
 * (iscurrentversion "0", with bsed/bsled and datastatus).
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {
    private static final String CURRENT_FLAG = "iscurrentversion";

    private BaseDataHisHelper() {
    }

    /** ANDs the version-row condition onto the filter, in place. */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(getHisVerFilter());
    }

    /** ANDs the current-row condition onto the filter, in place. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    public static QFilter getHisCurrFilter() {
        return new QFilter(CURRENT_FLAG, "=", "1");
    }

    public static QFilter getHisVerFilter() {
        return new QFilter(CURRENT_FLAG, "=", "0");
    }
}
