// Stand-in for the Kingdee Cosmic platform: the type of a form's or entity's main data.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private LocaleString displayName;
    private String appId;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public void registerComplexProperty(DynamicProperty property) {
        registerSimpleProperty(property);
    }

    /** the app the entity belongs to (its metadata's app) */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The main record's type and its entries' row types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            DynamicObjectType itemType = ((DynamicProperty) p).getItemType();
            if (itemType instanceof EntityType) {
                entities.put(p.getName(), (EntityType) itemType);
            }
        }
        return entities;
    }

    /** A copy whose fields and entry row types can change without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        for (int i = 0; i < copy.getProperties().size(); i++) {
            DynamicProperty p = (DynamicProperty) copy.getProperties().get(i);
            if ("entry".equals(p.getFieldType())) {
                DynamicProperty entry = new DynamicProperty(p.getName(), p.getFieldType(), p.getRefEntity());
                entry.setItemType((DynamicObjectType) p.getItemType().clone());
                copy.getProperties().set(i, entry);
            }
        }
        return copy;
    }
}
