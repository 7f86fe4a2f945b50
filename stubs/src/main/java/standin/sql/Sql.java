// Stand-in runtime: an in-memory H2 database (PostgreSQL mode) holding the host tables the project's SQL names.
package standin.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.store.Store;

/**
 * Only three tables exist here, in an in-memory H2 database in PostgreSQL mode; they are created
 * on the first connection, filled for t_int_language from the stored inte_language objects, and
 * dropped by reset. A real host database is a separate server whose tables this code neither
 * creates nor drops.
 */
public final class Sql {
    private static final String URL = "jdbc:h2:mem:standin;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
    private static volatile boolean ready;

    private static final String[] TABLES = {
        "CREATE TABLE t_int_language (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fenable CHAR(1) DEFAULT '1')",
        "CREATE TABLE t_bas_filterscheme (fschemeid VARCHAR(64) PRIMARY KEY, fformid VARCHAR(100), fschemename VARCHAR(255), fuserid BIGINT,"
            + " fisdefault VARCHAR(10), fisshare VARCHAR(10), fnextentryscheme VARCHAR(64), fseq INT, fentryentity VARCHAR(100),"
            + " fisfixed VARCHAR(10), fscheme CLOB, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP)",
        "CREATE TABLE t_bas_filterscheme_l (fpkid VARCHAR(64) PRIMARY KEY, fid VARCHAR(64), flocaleid VARCHAR(20), fname VARCHAR(255),"
            + " fdescription VARCHAR(1000), fschemeid VARCHAR(64))",
    };

    private Sql() {
    }

    /** A new connection to the database (tables created on first use). */
    public static Connection newConnection() throws SQLException {
        init();
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static void init() throws SQLException {
        if (ready) {
            return;
        }
        List<DynamicObject> langs = Store.query("inte_language", null);
        synchronized (Sql.class) {
            if (ready) {
                return;
            }
            try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
                for (String ddl : TABLES) {
                    st.execute(ddl);
                }
                seedLanguages(c, langs);
            }
            ready = true;
        }
    }

    /** t_int_language holds the rows of the inte_language base data (ids, numbers and names alike). */
    private static void seedLanguages(Connection c, List<DynamicObject> langs) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO t_int_language (fid, fnumber, fname) VALUES (?, ?, ?)")) {
            for (DynamicObject l : langs) {
                ps.setLong(1, l.getLong("id"));
                ps.setString(2, l.getString("number"));
                ps.setString(3, l.getString("name"));
                ps.executeUpdate();
            }
        }
    }

    /** Drops the tables; they are created (and seeded) again on next use. */
    public static void reset() {
        synchronized (Sql.class) {
            if (!ready) {
                return;
            }
            try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            ready = false;
        }
    }
}
