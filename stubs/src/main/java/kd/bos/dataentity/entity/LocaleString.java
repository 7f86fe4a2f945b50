// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: a text per language tag (zh_CN, en_US, ...); reads give the current language's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }

    /** Tag of the current user's language, e.g. "zh_CN". */
    public static String currentLang() {
        Lang lang = Lang.get();
        return lang == null ? "zh_CN" : lang.name();
    }

    public String getLocaleValue() {
        String v = get(currentLang());
        if (v != null) {
            return v;
        }
        v = get("zh_CN");
        if (v != null) {
            return v;
        }
        for (String s : values()) {
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
