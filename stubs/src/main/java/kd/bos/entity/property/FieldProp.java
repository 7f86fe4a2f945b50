// Stand-in for the host platform's kd.bos.entity.property.FieldProp: base of the simple field properties built from metadata.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(String name) { super(name); }

    static Object toLong(Object v) {
        if (v instanceof Long) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return 0L;
            }
            try {
                return new BigDecimal(s).longValueExact();
            } catch (RuntimeException e) {
                return v;
            }
        }
        return v;
    }

    static Object toInteger(Object v) {
        Object l = toLong(v);
        return l instanceof Long ? (Object) ((Long) l).intValue() : v;
    }

    static Object toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number || v instanceof String) {
            String s = v.toString().trim();
            try {
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            } catch (RuntimeException e) {
                return v;
            }
        }
        return v;
    }

    static Object toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return v == null ? Boolean.FALSE : v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    static Object toDate(Object v) {
        // The host hands date fields back as java.sql.Timestamp (the project casts to it: InstallLogPlugin).
        Object d = parseDate(v);
        return d instanceof Date && !(d instanceof Timestamp) ? new Timestamp(((Date) d).getTime()) : d;
    }

    private static Object parseDate(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            if (s.matches("\\d{9,}")) {
                return new Date(Long.parseLong(s));
            }
            for (String f : DATE_FORMATS) {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = fmt.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            }
        }
        return v;
    }

    static Object toText(Object v) {
        if (v == null || v instanceof String) {
            return v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
