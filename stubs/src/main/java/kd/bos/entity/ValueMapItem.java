// Stand-in for the Kingdee Cosmic platform: one value of a list column and the text shown for it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    /** every item of the metadata is shown */
    public boolean isItemVisible() {
        return true;
    }
}
