// Stand-in for the Kingdee Cosmic platform: a multi-select basic-data field; its rows hold the referenced record under fbasedataid (row id pkid, the record's id fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mulbasedata", refEntity);
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new LongProp("pkid"));
        BasedataProp ref = new BasedataProp("fbasedataid", "basedata", refEntity);
        ref.setRefIdProp(new LongProp("fbasedataid_id"));
        rowType.addProperty(ref);
        rowType.addProperty(ref.getRefIdProp());
        setItemType(rowType);
    }
}
