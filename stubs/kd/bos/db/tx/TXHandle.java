// Stand-in for the host platform (not the real one): an open transaction: close() commits unless marked for rollback, which restores the store as it was at the start.
package kd.bos.db.tx;

import kd.bos.orm.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().rollback(snapshot);
        }
    }
}
