/*
 * Stand-in for the platform's distinct flag of data-set queries.
 */
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
