// Stand-in for the host platform's kd.bos.db.DB: runs SQL on the stand-in's in-memory H2 database (standin.sql.Sql), inside the thread's transaction if there is one; ids from the store's counter.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.sql.ListDataSet;
import standin.sql.Sql;
import standin.store.Store;
import standin.store.Tx;

public class DB {
    private static final Log LOG = LogFactory.getLog(DB.class);

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T run(Work<T> work) {
        Connection tx = Tx.connection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = Sql.newConnection()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, null); ResultSet rs = ps.executeQuery()) {
                return ListDataSet.of(rs);
            }
        });
    }

    /** Runs an update; true when it ran, false when the database refused it. */
    public static boolean execute(DBRoute route, String sql) {
        try {
            return run(c -> {
                try (PreparedStatement ps = prepare(c, sql, null)) {
                    ps.execute();
                    return true;
                }
            });
        } catch (KDException e) {
            LOG.error("SQL failed: " + sql + " : " + e.getMessage());
            return false;
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return Boolean.TRUE.equals(run(c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, tableName.toLowerCase(), null)) {
                return rs.next();
            }
        }));
    }

    public static long genLongId(String tableName) { return Store.newId(); }

    public static long genGlobalLongId() { return Store.newId(); }
}
