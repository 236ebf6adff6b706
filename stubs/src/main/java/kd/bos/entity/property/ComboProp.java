// Stand-in for the Kingdee Cosmic platform: a drop-down field's property: the items its metadata lists.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp implements IDataEntityProperty {
    private final List<ValueMapItem> comboItems;

    public ComboProp(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** the stand-in builds it from the field's items only: it has no name */
    @Override
    public String getName() {
        return null;
    }
}
