// Stand-in for the Kingdee Cosmic platform: a basic-data field of an entity and the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String fieldType, String refEntity) {
        super(name, fieldType, refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
