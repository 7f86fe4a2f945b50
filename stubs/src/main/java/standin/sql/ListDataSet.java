// Stand-in runtime: a kd.bos.algo.DataSet over rows read from a JDBC result.
package standin.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    private ListDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> cols = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            cols.add(md.getColumnLabel(i).toLowerCase());
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[cols.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rs.getObject(i + 1);
            }
            rows.add(r);
        }
        return new ListDataSet(cols, rows);
    }

    @Override
    public boolean hasNext() { return next < rows.size(); }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] r = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String field) { return r[index(field)]; }
        };
    }

    private int index(String field) {
        int i = columns.indexOf(field.toLowerCase());
        if (i < 0) {
            throw new IllegalArgumentException("no column " + field);
        }
        return i;
    }

    @Override
    public Iterator<Row> iterator() { return this; }

    @Override
    public void close() {
    }
}
