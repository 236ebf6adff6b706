// Stand-in for the Kingdee Cosmic platform: a plain field of an entity (text, number, combo, ...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Only the name, type and db-ignore flag can be read back here; alias, default value and features
 * are stored but have no getters.
 */
public class FieldProp extends DynamicProperty {
    private String alias;
    private boolean dbIgnore;
    private Object defValue;
    private int features;

    public FieldProp(String name, String fieldType) {
        super(name, fieldType, null);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public void setFeatures(int features) {
        this.features = features;
    }
}
