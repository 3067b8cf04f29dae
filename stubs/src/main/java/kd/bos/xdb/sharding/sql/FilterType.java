/*
 * Stand-in for the platform's sharding hint operators.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}
