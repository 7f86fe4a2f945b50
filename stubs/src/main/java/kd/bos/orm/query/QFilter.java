// Stand-in for the host platform's kd.bos.orm.query.QFilter: a filter "property cp value" joined with and/or to others; evaluated on the stand-in store (standin.store.Filters).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One link of the chain: "and" / "or" and the filter joined. */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }

        public QFilter getFilter() { return filter; }
    }

    private String property;
    private String cp;
    private Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Nest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Nest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    public String getProperty() { return property; }

    public String getCP() { return cp; }

    public Object getValue() { return value; }

    public Object getOriginValue() { return value; }

    /** The joined filters in order (stand-in runtime: evaluation left to right). */
    public List<Nest> getNests() { return nests; }

    public void __setProperty(String property) { this.property = property; }

    public void __setCP(String cp) { this.cp = cp == null ? "=" : cp.trim().toLowerCase(); }

    public void __setValue(Object value) { this.value = value; }

    /** The values of an in-list: a collection, an array or a single value. */
    public static List<Object> valuesOf(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    public String toSerializedString() { return toJson().toJSONString(); }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", JSON.toJSON(value));
        if (!nests.isEmpty()) {
            JSONArray a = new JSONArray();
            for (Nest n : nests) {
                JSONObject j = new JSONObject(true);
                j.put("op", n.op);
                j.put("filter", n.filter.toJson());
                a.add(j);
            }
            o.put("nests", a);
        }
        return o;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!"is null".equals(cp) && !"is not null".equals(cp)) {
            sb.append(' ');
            if ("in".equals(cp) || "not in".equals(cp)) {
                sb.append('(');
                List<Object> vs = valuesOf(value);
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i > 0 ? "," : "").append(literal(vs.get(i)));
                }
                sb.append(')');
            } else {
                sb.append(literal(value));
            }
        }
        for (Nest n : nests) {
            sb.insert(0, '(').append(' ').append(n.op.toUpperCase()).append(' ').append(n.filter).append(')');
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        return v instanceof Number || v instanceof Boolean || v == null ? String.valueOf(v) : "'" + v + "'";
    }
}
