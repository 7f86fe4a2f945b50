// Stand-in for the host platform's kd.bos.db.ResultSetHandler: turns a JDBC result into a value.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
