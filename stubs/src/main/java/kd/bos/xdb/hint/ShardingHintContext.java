/*
 * Stand-in for the platform's sharding hint scope; the stand-in store is not sharded.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
        // nothing to release
    }
}
