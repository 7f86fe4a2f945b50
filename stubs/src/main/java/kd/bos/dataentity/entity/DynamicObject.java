// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: a data object of a DynamicObjectType; property names match ignoring case, base data references read back as objects.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.store.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    /** Values by lower-case property name; properties the type does not declare are kept here too. */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("dynamic");
        for (IDataEntityProperty p : this.type.getProperties()) {
            values.put(key(p.getName()), initial((DynamicProperty) p));
        }
    }

    private Object initial(DynamicProperty p) {
        if (p instanceof DynamicCollectionProperty) {
            return new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
        }
        return p.getDefaultValue();
    }

    private static String key(String name) { return name == null ? null : name.toLowerCase(); }

    @JSONField(serialize = false)
    public DynamicObjectType getDynamicObjectType() { return type; }

    @JSONField(serialize = false)
    public DynamicObjectType getDataEntityType() { return type; }

    /** The object whose entry (or multi base data field) holds this row; null for a top object. */
    @JSONField(serialize = false)
    public DynamicObject getParent() { return parent; }

    public void setParent(DynamicObject parent) { this.parent = parent; }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk != null ? get(pk) : get("id");
    }

    // ---------------------------------------------------------------- get

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        // A name the type doesn't declare still answers here, from the stored values, an "_id"
        // reference or a dotted path, and null otherwise; the host platform's DynamicObject throws
        // for a property its entity type lacks.
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        if (k != null && k.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object id = refId(values.get(key(ref.getName())));
                return id == null ? 0L : id;
            }
        }
        int dot = k == null ? -1 : k.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty p) {
        String k = key(p.getName());
        Object v = values.get(k);
        if (p instanceof DynamicComplexProperty && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = Store.loadReference(((DynamicComplexProperty) p).getBaseEntityId(), v);
            if (ref != null) {
                values.put(k, ref);
            }
            return ref;
        }
        if (p instanceof DynamicCollectionProperty && v == null) {
            v = initial((DynamicProperty) p);
            values.put(k, v);
        }
        return v;
    }

    private static Object refId(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    // ---------------------------------------------------------------- set

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        String k = key(name);
        if (k != null && k.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                set(ref, value);
                return;
            }
        }
        // A property the type doesn't declare is simply stored under its lower-case name in this
        // stub, where the host platform's DynamicObject throws instead.
        values.put(k, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        String k = key(p.getName());
        if (p instanceof DynamicComplexProperty) {
            values.put(k, refValue(value));
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection own = (DynamicObjectCollection) get(p);
            if (value == own) {
                return;
            }
            own.clear();
            if (value instanceof Iterable) {
                for (Object row : (Iterable<?>) value) {
                    own.add((DynamicObject) row);
                }
            }
        } else {
            values.put(k, ((DynamicProperty) p).assign(values.get(k), value));
        }
    }

    private static Object refValue(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number) {
            long l = ((Number) value).longValue();
            return l == 0 ? null : (Object) l;
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- typed getters

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public long getLong(String name) { return toNumber(get(name)).longValue(); }

    public int getInt(String name) { return toNumber(get(name)).intValue(); }

    /** The value as a date (millis and date texts converted); null when it isn't one. */
    public Date getDate(String name) {
        Object v = kd.bos.entity.property.DateProp.parse(get(name));
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) { return (DynamicObject) get(name); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) { return (DynamicObjectCollection) get(p); }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    private static Number toNumber(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? (Number) 0L : new BigDecimal(s);
    }

    // ---------------------------------------------------------------- stand-in runtime

    /**
     * Stand-in runtime: a deep copy (entries, rows, multi-language values). With refsAsIds, base data
     * references are kept as their ids (as the store holds them), else referenced objects are shared.
     */
    public DynamicObject standinCopy(boolean refsAsIds) {
        DynamicObject c = new DynamicObject(type);
        c.values.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    dst.add(row.standinCopy(refsAsIds));
                }
                v = dst;
            } else if (v instanceof DynamicObject && refsAsIds) {
                Object id = ((DynamicObject) v).getPkValue();
                boolean noId = id == null || (id instanceof Number && ((Number) id).longValue() == 0) || "".equals(id);
                v = noId ? ((DynamicObject) v).standinCopy(true) : id;
            } else if (v instanceof LocaleString) {
                v = new OrmLocaleValue((LocaleString) v);
            } else if (v instanceof Date) {
                v = new java.sql.Timestamp(((Date) v).getTime());
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            shown.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).type.getName() + "#" + ((DynamicObject) v).getPkValue() : v);
        }
        return type.getName() + shown;
    }
}
