/*
 * Stand-in for the platform's transaction handle: a rollback is logged, not undone.
 */
package kd.bos.db.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(TXHandle.class);

    public void markRollback() {
        LOG.warn("transaction marked for rollback; the stand-in store keeps what was written");
    }

    public void commit() {
        // writes are applied at once
    }

    @Override
    public void close() {
        // nothing to release
    }
}
