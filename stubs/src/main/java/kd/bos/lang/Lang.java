// Stand-in for the host platform's kd.bos.lang.Lang: the languages a request can run in.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public Locale getLocale() {
        return locale;
    }

    /** BCP 47 tag, e.g. "zh-CN". */
    public String getLangTag() {
        return locale.toLanguageTag();
    }
}
