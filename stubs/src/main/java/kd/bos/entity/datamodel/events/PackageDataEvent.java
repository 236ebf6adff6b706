// Stand-in for the Kingdee Cosmic platform: a list cell is about to be shown; a plug-in may format its value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    /** columns whose hyperlink is off for this row */
    private final java.util.List<String> noLinkKey = new java.util.ArrayList<>();

    public java.util.List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
