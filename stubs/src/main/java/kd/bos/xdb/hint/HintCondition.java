/*
 * Stand-in for the platform's sharding hint condition; the stand-in store is not sharded.
 */
package kd.bos.xdb.hint;

public class HintCondition {
    public HintCondition(String column, Object filterType, Object value) {
    }
}
