// Stand-in for the Kingdee Cosmic platform: the designer metadata of a control: its layout.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private boolean showTitle;
    private String lock;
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

    public LocaleString getHeight() {
        return height;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setLock(String lock) {
        this.lock = lock;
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

    /** The control's metadata as the client receives it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id != null ? id : key);
        control.put("key", key);
        if (name != null) {
            control.put("name", name.toString());
        }
        return control;
    }

    /** The control a form holds at run time. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
