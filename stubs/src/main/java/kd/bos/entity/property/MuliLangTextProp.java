// Stand-in for the host platform's kd.bos.entity.property.MuliLangTextProp: a multi-language text field; holds an OrmLocaleValue, a String sets the current language's text.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) { super(name); }

    @Override
    public Object getDefaultValue() { return new OrmLocaleValue(); }

    @Override
    @SuppressWarnings("unchecked")
    public Object assign(Object current, Object value) {
        if (value instanceof Map) {
            OrmLocaleValue v = new OrmLocaleValue();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
            return v;
        }
        OrmLocaleValue v = current instanceof LocaleString ? new OrmLocaleValue((LocaleString) current) : new OrmLocaleValue();
        v.setLocaleValue(value == null ? null : String.valueOf(toText(value)));
        return v;
    }
}
