// Stand-in for the host platform's kd.bos.form.events.FilterContainerSearchClickArgs: fired when a user searches in a list's filter panel: the fast (keyword) filters and the column filters.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final List<QFilter> fastQFilters;
    private final ListFilterParameter filterParameter;
    public FilterContainerSearchClickArgs(Object source, List<QFilter> fastQFilters, ListFilterParameter filterParameter) {
        super(source);
        this.fastQFilters = fastQFilters;
        this.filterParameter = filterParameter;
    }
    public List<QFilter> getFastQFilters() { return fastQFilters; }
    public ListFilterParameter getFilterParameter() { return filterParameter; }
}
