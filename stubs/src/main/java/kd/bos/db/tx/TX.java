// Stand-in for the host platform's kd.bos.db.tx.TX: opens transactions on the stand-in store and database.
package kd.bos.db.tx;

import standin.store.Tx;

public class TX {
    public static TXHandle required() { return new TXHandle(Tx.begin(Tx.Kind.REQUIRED)); }

    public static TXHandle requiresNew() { return new TXHandle(Tx.begin(Tx.Kind.REQUIRES_NEW)); }

    public static TXHandle nested() { return new TXHandle(Tx.begin(Tx.Kind.NESTED)); }

    public static TXHandle notSupported() { return new TXHandle(Tx.begin(Tx.Kind.NOT_SUPPORTED)); }

    /** The propagation of the innermost open transaction of this thread (REQUIRED when there is none). */
    public static Propagation getPropagation() {
        Tx.Frame f = Tx.current();
        return f == null ? Propagation.REQUIRED : Propagation.valueOf(f.getKind().name());
    }
}
