/* Stand-in for the host platform's TX: a new transaction bound to the thread. */
package kd.bos.db.tx;

import kd.bos.stub.Db;

public class TX {
    public static TXHandle requiresNew() {
        Db.begin();
        return new TXHandle();
    }

    public static TXHandle required() {
        return requiresNew();
    }
}
