// Stand-in for the host platform's kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language field of a data object.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }
}
