// Stand-in for the Kingdee Cosmic platform: an item-class field, a basic-data field whose entity another field of its row names.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    /** the row's field holding the referenced entity's number, e.g. bos_user or bos_usergroup */
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, "basedata", null);
        this.typePropName = typePropName;
    }

    /** the field as a basic-data field on the entity the row's type field names */
    public BasedataProp typed(DynamicObject row) {
        BasedataProp p = new BasedataProp(getName(), "basedata", row.getString(typePropName));
        p.setColumn(getColumn());
        return p;
    }
}
