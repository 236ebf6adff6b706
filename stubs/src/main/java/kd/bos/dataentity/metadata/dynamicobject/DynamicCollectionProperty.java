// Stand-in for the Kingdee Cosmic platform: a property holding rows (an entry, a multi-select basic-data field).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    public DynamicCollectionProperty(String name, String fieldType, String refEntity) {
        super(name, fieldType, refEntity);
    }
}
