// Stand-in for the Kingdee Cosmic platform: multi-language text, one value per language tag.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final String DEFAULT = Lang.zh_CN.getLangTag();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setItem(DEFAULT, value);
    }

    /** a copy of the values of each language */
    public static LocaleString fromMap(Map<String, ?> values) {
        LocaleString result = new LocaleString();
        if (values != null) {
            values.forEach((lang, value) -> result.setItem(lang, value == null ? null : value.toString()));
        }
        return result;
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public String getDefaultItem() {
        return get(DEFAULT);
    }

    /** the Chinese (simplified) text */
    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.getLangTag());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().getLangTag(), value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().getLangTag());
        return v != null ? v : getDefaultItem();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
