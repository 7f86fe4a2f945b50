// Stand-in for the host platform's kd.bos.db.tx.Propagation: how a transaction joins the current one.
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED, REQUIRES_NEW, NESTED, NOT_SUPPORTED
}
