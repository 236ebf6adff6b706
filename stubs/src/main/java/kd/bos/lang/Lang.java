// Stand-in for the Kingdee Cosmic platform: the user's language, from RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public String getLangTag() {
        return name();
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.forLanguageTag(name().replace('_', '-'));
    }
}
