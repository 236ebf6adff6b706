// Stand-in for the Kingdee Cosmic platform: a value and the text shown for it.
package kd.bos.entity;

import java.io.Serializable;

public class ValueTextItem implements Serializable {
    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
