// Stand-in for the host platform's kd.bos.id.ID: unique long ids from the store's counter.
package kd.bos.id;

import standin.store.Store;

public class ID {
    public static long genLongId() { return Store.newId(); }
}
