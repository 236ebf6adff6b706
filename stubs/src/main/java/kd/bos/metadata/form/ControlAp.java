// Stand-in for the Kingdee Cosmic platform: the designer metadata of a control: its layout.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
    private String key;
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** the control's client metadata */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key);
        map.put("key", key);
        return map;
    }

    /** the control at run time */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
