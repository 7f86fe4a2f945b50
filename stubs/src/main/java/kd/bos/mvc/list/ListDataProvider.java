// Stand-in for the host platform's kd.bos.mvc.list.ListDataProvider: loads the rows of a list: by default a query of the listed entity with the list's filters, one page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.meta.EntryMeta;
import standin.meta.FieldMeta;
import standin.meta.FormMeta;
import standin.meta.Meta;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    /** Set by the forms runtime before each load: the listed entity and the list's filters. */
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getEntityId() { return entityId; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : qFilters; }
    public List<QFilter> getQFilters() { return qFilters; }

    /** Rows start..start+limit of the query (limit 0 gives an empty collection of the row type). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = queryAll();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public int getRealCount() { return queryAll().size(); }

    public int getBillDataCount() { return getRealCount(); }

    private DynamicObjectCollection queryAll() {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        FormMeta meta = Meta.form(entityId);
        StringBuilder main = new StringBuilder("id");
        StringBuilder entries = new StringBuilder();
        if (meta != null) {
            for (Map.Entry<String, FieldMeta> f : meta.getFields().entrySet()) {
                if (columnType(f.getValue().getType()) && !"id".equalsIgnoreCase(f.getKey())) main.append(',').append(f.getKey());
            }
            if (meta.getEntries() != null) {
                for (Map.Entry<String, EntryMeta> e : meta.getEntries().entrySet()) {
                    for (Map.Entry<String, FieldMeta> f : e.getValue().getFields().entrySet()) {
                        if (columnType(f.getValue().getType())) entries.append(',').append(e.getKey()).append('.').append(f.getKey());
                    }
                }
            }
        }
        if (entries.length() > 0) {
            try {
                return QueryServiceHelper.query(entityId, main.toString() + entries, filters);
            } catch (RuntimeException e) {
                // entry columns not queryable: fall back to the header columns
            }
        }
        return QueryServiceHelper.query(entityId, main.toString(), filters);
    }

    private static boolean columnType(String type) {
        return !"mulbasedata".equals(type) && !"attachment".equals(type);
    }
}
