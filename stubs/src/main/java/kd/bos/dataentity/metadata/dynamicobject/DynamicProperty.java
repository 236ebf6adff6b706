// Stand-in for the Kingdee Cosmic platform: a field of an entity, typed as the metadata file says.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements IDataEntityProperty, ISimpleProperty, Serializable {
    private String name;
    /** text, localetext, integer, long, decimal, boolean, date, datetime, combo, user, basedata, mulbasedata, entry */
    private final String fieldType;
    /** the referenced entity of a basedata/user/mulbasedata field */
    private String refEntity;
    /** the row type of an entry or a mulbasedata field */
    private DynamicObjectType itemType;
    /** the column, when the metadata names one other than "f" + name */
    private String column;
    /** the caption the metadata gives; none is the name */
    /** whether the user must fill it in */
    private boolean mustInput;
    private LocaleString displayName;
    /** a combo field's items: value -> text */
    private java.util.Map<String, String> comboItems = new java.util.LinkedHashMap<>();
    /** the position of the property in its type */
    private int ordinal;

    public DynamicProperty(String name, String fieldType, String refEntity) {
        this.name = name;
        this.fieldType = fieldType;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** the class of the values */
    @Override
    public Class<?> getPropertyType() {
        switch (fieldType) {
            case "long":
                return Long.class;
            case "integer":
                return Integer.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return java.util.Date.class;
            case "text":
            case "combo":
                return String.class;
            default:
                return Object.class;
        }
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    protected void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** a field the form holds but the database does not store */
    public boolean isDbIgnore() {
        return false;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public LocaleString getDisplayName() {
        if (displayName == null) {
            displayName = new LocaleString(name);
        }
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getColumn() {
        return column;
    }

    /** the column the field is stored in */
    public String getAlias() {
        return column != null ? column : "id".equals(name) ? "fid" : "f" + name;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public java.util.Map<String, String> getComboItems() {
        return comboItems;
    }

    public void setComboItems(java.util.Map<String, String> comboItems) {
        this.comboItems = comboItems;
    }
}
