/* Stand-in for the host platform's ID generator. */
package kd.bos.id;

import kd.bos.stub.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return Long.toString(Store.newId(), 36).toUpperCase();
    }
}
