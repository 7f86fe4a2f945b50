// Stand-in for the host platform's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);
}
