// Stand-in for the host platform's kd.bos.algo.DataSet: the rows of a query, read one after the other.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
