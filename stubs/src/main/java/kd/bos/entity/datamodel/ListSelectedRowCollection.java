// Stand-in for the Kingdee Cosmic platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** the selected rows of the bill list itself (no entry rows are selected here) */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}
