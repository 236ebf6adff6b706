// Stand-in for the Kingdee Cosmic platform: an entry of an entity, its rows of the entry's row type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name) {
        super(name, "entry", null);
    }
}
