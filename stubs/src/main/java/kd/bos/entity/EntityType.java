// Stand-in for the Kingdee Cosmic platform: the type of an entity's main record or of its entry rows.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    private String appId;

    /** the app the entity belongs to (its metadata's "app") */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The caption of the type; an entry's is its name. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** Adds a field at run time (a field of the same name is replaced). */
    public void registerSimpleProperty(DynamicProperty property) {
        getProperties().removeIf(p -> p.getName().equalsIgnoreCase(property.getName()));
        addProperty(property);
    }

    /** The fields of this type (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().stream().filter(p -> !((DynamicProperty) p).isCollection()).forEach(p -> fields.put(p.getName(), p));
        return fields;
    }
}
