// Stand-in for the Kingdee Cosmic platform: a list of DynamicObjects of one type (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;
    /** the page of an entry grid these rows are (from 1) */
    private int pageIndex = 1;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /**
     * This stub ignores the parent, unlike the platform's collection, which keeps it.
     */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    /** the rows added since the model was loaded; here every row the form's code put into the collection */
    public List<DynamicObject> getInsertRows() {
        return new ArrayList<>(this);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
