// Stand-in for the host platform's kd.bos.form.events.FilterContainerInitArgs: fired when a list's filter panel is set up; gives its columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final Map<String, FilterColumn> columns;
    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> columns) { super(source); this.columns = columns; }
    /** The column of a field of the listed entity (null for a key that is no field). */
    public FilterColumn getFilterColumn(String fieldName) { return columns.get(fieldName); }
}
