// Stand-in for the Kingdee Cosmic platform: the designer metadata of a control: its layout.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String textAlign;
    private LocaleString height;
    private int fontSize;
    private Style style;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
