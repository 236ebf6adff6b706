// Stand-in for the Kingdee Cosmic platform: a column of a list, with the texts shown for its values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListField {
    private final String key;
    private List<ValueMapItem> valueMapItems = new ArrayList<>();

    private kd.bos.entity.MainEntityType entityType;

    public ListField(String key) {
        this.key = key;
    }

    public ListField(String key, kd.bos.entity.MainEntityType entityType) {
        this.key = key;
        this.entityType = entityType;
    }

    public String getFieldName() {
        return key;
    }

    /** the entity's field the column shows */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getSrcFieldProp() {
        return entityType.getProperty(key.contains(".") ? key.substring(0, key.indexOf('.')) : key);
    }

    public String getKey() {
        return key;
    }

    public List<ValueMapItem> getValueMapItems() {
        return valueMapItems;
    }

    public void setValueMapItems(List<ValueMapItem> valueMapItems) {
        this.valueMapItems = valueMapItems;
    }
}
