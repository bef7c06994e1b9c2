// Stand-in for the host platform (not the real one): transactions on the in-memory store.
package kd.bos.db.tx;

import kd.bos.orm.Store;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(Store.get().begin());
    }
}
