// Stand-in runtime: the transactions of a thread (a stack of frames); a rolled back frame undoes its store changes and its SQL.
package standin.store;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import standin.sql.Sql;

public final class Tx {
    public enum Kind { REQUIRED, REQUIRES_NEW, NESTED, NOT_SUPPORTED }

    /** One store change: the entity, the key and the stored object before it (null: there was none). */
    static final class Undo {
        final String entity;
        final Object key;
        final Object before;

        Undo(String entity, Object key, Object before) {
            this.entity = entity;
            this.key = key;
            this.before = before;
        }
    }

    public static final class Frame {
        final Kind kind;
        final Frame parent;
        /** Joined to an enclosing transaction (REQUIRED / NESTED inside one) rather than its own. */
        final boolean joined;
        final List<Undo> undo = new ArrayList<>();
        boolean rollback;
        boolean closed;
        Connection conn;
        Savepoint savepoint;

        Frame(Kind kind, Frame parent, boolean joined) {
            this.kind = kind;
            this.parent = parent;
            this.joined = joined;
        }

        public Kind getKind() { return kind; }

        public boolean isRollback() { return rollback; }
    }

    private static final ThreadLocal<Deque<Frame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private Tx() {
    }

    public static Frame current() { return STACK.get().peek(); }

    private static Frame active() {
        Frame f = current();
        return f == null || f.kind == Kind.NOT_SUPPORTED ? null : f;
    }

    public static Frame begin(Kind kind) {
        Frame outer = active();
        boolean joined = outer != null && (kind == Kind.REQUIRED || kind == Kind.NESTED);
        Frame f = new Frame(kind, current(), joined);
        STACK.get().push(f);
        return f;
    }

    public static void markRollback(Frame f) { f.rollback = true; }

    public static void close(Frame f) {
        if (f.closed) {
            return;
        }
        Deque<Frame> stack = STACK.get();
        while (!stack.isEmpty() && stack.peek() != f) {
            close(stack.peek());
        }
        stack.remove(f);
        f.closed = true;
        try {
            if (f.rollback) {
                Store.undo(f.undo);
                if (f.joined) {
                    if (f.savepoint != null) {
                        f.conn.rollback(f.savepoint);
                    }
                    if (f.kind == Kind.REQUIRED && f.parent != null) {
                        f.parent.rollback = true;
                    }
                } else if (f.conn != null) {
                    f.conn.rollback();
                }
            } else if (f.joined) {
                f.parent.undo.addAll(f.undo);
            } else if (f.conn != null) {
                f.conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            if (!f.joined && f.conn != null) {
                try {
                    f.conn.close();
                } catch (SQLException e) {
                    // closing only
                }
            }
        }
    }

    /** Records a store change in the innermost transaction of this thread, if there is one. */
    static void record(String entity, Object key, Object before) {
        Frame f = active();
        if (f != null) {
            f.undo.add(new Undo(entity, key, before));
        }
    }

    /**
     * The SQL connection of this thread's transaction, or null outside one. Opened on first use; frames
     * joined to the transaction get their savepoint then (no SQL ran in them before).
     */
    public static Connection connection() {
        Frame f = active();
        if (f == null) {
            return null;
        }
        List<Frame> chain = new ArrayList<>();
        Frame owner = f;
        while (owner.joined) {
            chain.add(0, owner);
            owner = owner.parent;
        }
        try {
            if (owner.conn == null) {
                owner.conn = Sql.newConnection();
                owner.conn.setAutoCommit(false);
            }
            for (Frame j : chain) {
                if (j.savepoint == null) {
                    j.conn = owner.conn;
                    j.savepoint = owner.conn.setSavepoint();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return owner.conn;
    }
}
