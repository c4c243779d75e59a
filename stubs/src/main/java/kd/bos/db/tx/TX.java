/* Stand-in for the host platform's TX: a new transaction bound to the thread. */
package kd.bos.db.tx;

import kd.bos.stub.Db;

public class TX {
    public static TXHandle requiresNew() {
        Db.begin();
        return new TXHandle();
    }

    /** Runs without a transaction: the work's statements commit one by one. */
    public static TXHandle notSupported(String name) {
        return new TXHandle(false);
    }

    public static TXHandle required() {
        // Always a new transaction here; the platform joins one already open.
        return requiresNew();
    }
}
