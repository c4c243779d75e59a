/* Stand-in for the host platform's TXHandle: closing commits unless rollback was marked. */
package kd.bos.db.tx;

import kd.bos.stub.Db;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private final boolean own;

    public TXHandle() {
        this(true);
    }

    TXHandle(boolean own) {
        this.own = own;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (own) {
            Db.end(!rollback);
        }
    }
}
