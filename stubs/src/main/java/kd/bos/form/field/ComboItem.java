// Stand-in for the Kingdee Cosmic platform: an item of a drop-down list: its caption and value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /** an item with an image (none here) that may be hidden */
    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this(caption, value);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
