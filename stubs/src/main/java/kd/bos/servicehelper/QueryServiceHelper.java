// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: queries the stand-in store; rows are plain objects with the selected columns, named as selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import standin.store.Filters;
import standin.store.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * Rows of the objects passing the filters. A column through an entry ("entry.field") gives one
     * row per row of that entry (the first such entry named). orderBy: "col [asc|desc], ...".
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> cols = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String s : selectFields.split(",")) {
            String f = s.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            cols.add(new String[]{parts[0].trim(), alias});
            rowType.registerProperty(new DynamicProperty(alias));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject o : Store.query(entity, filters)) {
            String entry = null;
            for (String[] c : cols) {
                int dot = c[0].indexOf('.');
                if (dot > 0 && o.getDataEntityType().getProperty(c[0].substring(0, dot)) instanceof EntryProp) {
                    entry = c[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(o.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject er : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] c : cols) {
                    boolean inEntry = entry != null && c[0].toLowerCase().startsWith(entry.toLowerCase() + ".");
                    Object v = null;
                    if (inEntry && er != null) {
                        v = first(er, c[0].substring(entry.length() + 1));
                    } else if (!inEntry) {
                        v = first(o, c[0]);
                    }
                    row.set(c[1], v);
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(rows, orderBy);
        }
        return rows;
    }

    private static Object first(DynamicObject o, String path) {
        List<Object> vs = Filters.values(o, path);
        Object v = vs.isEmpty() ? null : vs.get(0);
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String col = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> Filters.order(a.get(col), b.get(col));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** Ids of the objects passing the filters; limit &lt; 0 means all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> objs = Store.query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(objs, orderBy);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (limit >= 0 && pks.size() >= limit) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }
}
