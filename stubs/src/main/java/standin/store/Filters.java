// Stand-in runtime: evaluates QFilters on data objects (dotted paths through base data, multi base data and entries; any row matching counts).
package standin.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.query.QFilter;

/**
 * QFilters are evaluated here in memory, against copies of the stored objects, using Java
 * comparisons. The platform's ORM instead turns a QFilter into SQL that the database runs. Null
 * handling, case, collation and type coercion can therefore differ from the platform. Here, for
 * example, an empty string counts as null, and a number given as a string is compared as a number.
 * Only the operators listed in test and compare are supported; any other throws
 * IllegalArgumentException.
 */
public final class Filters {
    private Filters() {
    }

    /** True when the object passes every filter (null filters are skipped). */
    public static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(o, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject o, QFilter f) {
        boolean r = test(values(o, f.getProperty()), f.getCP(), f.getValue());
        for (QFilter.Nest n : f.getNests()) {
            r = "or".equals(n.getOp()) ? r || matches(o, n.getFilter()) : r && matches(o, n.getFilter());
        }
        return r;
    }

    /** The values a dotted path reaches from an object: several when it passes through entries or multi base data. */
    public static List<Object> values(DynamicObject o, String path) {
        List<Object> cur = new ArrayList<>(Collections.singletonList(o));
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean byId = i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]);
            boolean idOnly = i == segs.length - 1 || byId;
            boolean skipped = false;
            List<Object> next = new ArrayList<>();
            for (Object c : cur) {
                if (!(c instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) c;
                // a base data reference compared as such (or by ".id") is its stored id, whether or not the object exists
                boolean ref = idOnly && d.getDataEntityType().getProperty(seg) instanceof DynamicComplexProperty;
                Object v = d.get(ref ? seg + "_id" : seg);
                if (ref) {
                    v = v instanceof Number && ((Number) v).longValue() == 0 ? null : v;
                    skipped |= byId;
                }
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            cur = next;
            if (skipped) {
                i++;
            }
        }
        List<Object> out = new ArrayList<>();
        for (Object v : cur) {
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                v = d.getDataEntityType().getProperty("fbasedataid") != null ? d.get("fbasedataid_id") : d.getPkValue();
            }
            out.add(v);
        }
        return out;
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v) || (v instanceof LocaleString && ((LocaleString) v).getLocaleValue() == null);
    }

    static boolean test(List<Object> vals, String cp, Object value) {
        switch (cp) {
            case "is null":
                return vals.stream().allMatch(Filters::isNull);
            case "is not null":
                return vals.stream().anyMatch(v -> !isNull(v));
            case "!=": case "<>":
                return negative(vals, "=", value);
            case "not in":
                return negative(vals, "in", value);
            case "not like":
                return negative(vals, "like", value);
            default:
                return vals.stream().anyMatch(v -> compare(v, cp, value));
        }
    }

    private static boolean negative(List<Object> vals, String cp, Object value) {
        return vals.stream().anyMatch(v -> v != null) && vals.stream().noneMatch(v -> v != null && compare(v, cp, value));
    }

    static boolean compare(Object v, String cp, Object value) {
        if (v instanceof LocaleString) {
            for (String s : ((LocaleString) v).values()) {
                if (s != null && compare(s, cp, value)) {
                    return true;
                }
            }
            return false;
        }
        switch (cp) {
            case "=": case "==":
                return eq(v, value);
            case "in":
                return QFilter.valuesOf(value).stream().anyMatch(x -> eq(v, x));
            case "like":
                return v != null && value != null && like(v.toString(), value.toString());
            case ">":
                return order(v, value) > 0;
            case "<":
                return order(v, value) < 0;
            case ">=":
                return order(v, value) >= 0;
            case "<=":
                return order(v, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            if ("true".equalsIgnoreCase(s)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean typed(Object v) {
        return v instanceof Number || v instanceof Date || v instanceof Boolean;
    }

    private static Object dateOf(Object v, Object x) {
        if (v instanceof Date && x instanceof String) {
            Object d = kd.bos.entity.property.DateProp.parse(x);
            return d instanceof Date ? d : x;
        }
        return x;
    }

    static boolean eq(Object v, Object x) {
        if (v == null || x == null) {
            return v == null && x == null;
        }
        x = dateOf(v, x);
        if (typed(v) || typed(x)) {
            BigDecimal a = number(v);
            BigDecimal b = number(x);
            if (a != null && b != null) {
                return a.compareTo(b) == 0;
            }
        }
        return v.toString().equals(x.toString());
    }

    public static int order(Object v, Object x) {
        if (v == null || x == null) {
            return v == null ? (x == null ? 0 : -1) : 1;
        }
        x = dateOf(v, x);
        BigDecimal a = number(v);
        BigDecimal b = number(x);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return v.toString().compareTo(x.toString());
    }
}
