// Stand-in for the Kingdee Cosmic platform: the rows chosen in a basic-data field's lookup list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    /** the text typed into the field instead of a lookup: the host always looks up */
    public Object getInputValue() {
        return null;
    }
}
