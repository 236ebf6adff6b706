// Stand-in for the Kingdee Cosmic platform: a field in the form designer's metadata: its key, caption and whether it must be filled in.
package kd.bos.metadata.entity.commonfield;

import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> {
    private String id = UUID.randomUUID().toString();
    private Object defValue;
    private String key;
    private LocaleString name;
    private boolean mustInput;
    private boolean groupControl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldName(String fieldName) {
        this.name = new LocaleString(fieldName);
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }
}
