// Stand-in for the Kingdee Cosmic platform: a multi-select basic-data field; its rows hold the referenced record under fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mulbasedata", refEntity);
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new BasedataProp("fbasedataid", "basedata", refEntity));
        setItemType(rowType);
    }
}
