// Stand-in runtime: the in-memory data of the stored entities (bill / base forms); copies go in and out, ids come from a counter.
package standin.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import standin.meta.FormMeta;
import standin.meta.Meta;
import standin.sql.Sql;

public final class Store {
    private static final long FIRST_ID = 100000000000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    /** entity (lower case) -> key -> stored copy. */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Set<String> SEEDED = new HashSet<>();

    private Store() {
    }

    /** A new unique id. */
    public static long newId() { return IDS.incrementAndGet(); }

    /** Drops all data (seed rows from the metadata come back on next use) and the SQL tables. */
    public static void reset() {
        synchronized (Store.class) {
            DATA.clear();
            SEEDED.clear();
        }
        CodeRules.reset();
        Sql.reset();
    }

    // ---------------------------------------------------------------- reading

    /** Copies of the objects of an entity that pass the filters, in insertion order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject c = stored.standinCopy(false);
            if (Filters.matches(c, filters)) {
                out.add(c);
            }
        }
        return out;
    }

    /** A copy of the object with this primary key, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        if (entity == null || pk == null) {
            return null;
        }
        DynamicObject stored = table(entity).get(key(entity, pk));
        return stored == null ? null : stored.standinCopy(false);
    }

    /** The object a base data field refers to (null when the entity or object isn't there). */
    public static DynamicObject loadReference(String entity, Object id) {
        return entity == null || Meta.form(entity) == null ? null : load(entity, id);
    }

    // ---------------------------------------------------------------- writing

    /** Stores copies of the objects, giving new ids to those (and their rows) without one; returns the same objects. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            String entity = o.getDataEntityType().getName();
            assignIds(o);
            Object k = key(entity, o.getPkValue());
            LinkedHashMap<Object, DynamicObject> t = table(entity);
            Tx.record(entity, k, t.get(k));
            t.put(k, o.standinCopy(true));
        }
        return objs;
    }

    /** Deletes the objects with these primary keys; returns how many there were. */
    public static synchronized int delete(String entity, Collection<?> pks) {
        int n = 0;
        LinkedHashMap<Object, DynamicObject> t = table(entity);
        for (Object pk : pks) {
            Object k = key(entity, pk);
            DynamicObject old = t.remove(k);
            if (old != null) {
                Tx.record(entity, k, old);
                n++;
            }
        }
        return n;
    }

    static synchronized void undo(List<Tx.Undo> changes) {
        for (int i = changes.size() - 1; i >= 0; i--) {
            Tx.Undo u = changes.get(i);
            LinkedHashMap<Object, DynamicObject> t = table(u.entity);
            if (u.before == null) {
                t.remove(u.key);
            } else {
                t.put(u.key, (DynamicObject) u.before);
            }
        }
    }

    private static void assignIds(DynamicObject o) {
        IDataEntityProperty pk = o.getDataEntityType().getPrimaryKey();
        if (pk != null) {
            Object id = o.get(pk);
            if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
                o.set(pk, pk instanceof LongProp ? (Object) newId() : String.valueOf(newId()));
            } else if (id instanceof Number) {
                IDS.accumulateAndGet(((Number) id).longValue(), Math::max);
            }
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p);
                int seq = 0;
                for (DynamicObject row : rows) {
                    seq++;
                    if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    // ---------------------------------------------------------------- tables

    private static Object key(String entity, Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(entity, ((DynamicObject) pk).getPkValue());
        }
        String s = String.valueOf(pk).trim();
        MainEntityType t = type(entity);
        if (t == null || t.getPrimaryKey() instanceof LongProp) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    private static MainEntityType type(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        String name = entity.toLowerCase();
        LinkedHashMap<Object, DynamicObject> t = DATA.computeIfAbsent(name, k -> new LinkedHashMap<>());
        if (SEEDED.add(name)) {
            seed(entity, t);
        }
        return t;
    }

    /** Seed rows: the "listData" of the form's metadata; bos_formmeta holds a row for every form with metadata. */
    private static void seed(String entity, LinkedHashMap<Object, DynamicObject> t) {
        FormMeta fm = Meta.form(entity);
        JSONArray rows = fm == null ? null : fm.getListData();
        if ("bos_formmeta".equalsIgnoreCase(entity)) {
            rows = new JSONArray();
            for (String formId : Meta.formIds()) {
                rows.add(new JSONObject().fluentPut("number", formId));
            }
        }
        if (rows == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject o = fromJson(type, rows.getJSONObject(i));
            assignIds(o);
            t.put(key(entity, o.getPkValue()), o.standinCopy(true));
        }
    }

    /** An object of the type filled from JSON: entries as arrays of row objects, multi base data as arrays of ids. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p instanceof DynamicCollectionProperty && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p);
                for (Object r : (JSONArray) e.getValue()) {
                    if (r instanceof JSONObject) {
                        rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) r));
                    } else {
                        rows.addNew().set("fbasedataid", r);
                    }
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }
}
