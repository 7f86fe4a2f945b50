// Stand-in for the host platform's kd.bos.db.tx.TXHandle: an open transaction; markRollback undoes its store and SQL changes when it closes.
package kd.bos.db.tx;

import standin.store.Tx;

public class TXHandle implements AutoCloseable {
    private final Tx.Frame frame;

    TXHandle(Tx.Frame frame) { this.frame = frame; }

    public void markRollback() { Tx.markRollback(frame); }

    public boolean isRollback() { return frame.isRollback(); }

    public Propagation getPropagation() { return Propagation.valueOf(frame.getKind().name()); }

    @Override
    public void close() { Tx.close(frame); }
}
