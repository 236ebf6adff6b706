// Stand-in for the Kingdee Cosmic platform: the type of a DynamicObject, built from a metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private String name;
    /** the table of the rows; null for a type that is not stored */
    private String tableName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** the platform's types are read-only once built; a plug-in that adds properties at run time unlocks a copy by reflection */
    private boolean unmodifiable;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    /** the table of the rows, as the platform names it */
    public String getAlias() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** a property by name, or an entry's by "entry.name" */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && getProperty(name.substring(0, dot)) != null && getProperty(name.substring(0, dot)).getItemType() != null) {
            return getProperty(name.substring(0, dot)).getItemType().getProperty(name.substring(dot + 1));
        }
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }
}
