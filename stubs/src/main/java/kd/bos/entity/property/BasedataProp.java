// Stand-in for the Kingdee Cosmic platform: a basic-data field of an entity and the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private boolean dbIgnore;
    private LongProp refIdProp;

    /** a basic-data field added at run time; its name and entity are set after */
    public BasedataProp() {
        this(null, "basedata", null);
    }

    public BasedataProp(String name, String fieldType, String refEntity) {
        super(name, fieldType, refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public void setBaseEntityId(String baseEntityId) {
        setRefEntity(baseEntityId);
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setAlias(String alias) {
    }

    public LongProp getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
    }

    /** the referenced entity's type: set in place, or the one of the referenced entity */
    private DynamicObjectType complexType;

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : kd.bos.entity.EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
