/*
 * Carries a single cell edit from the grid: the ids that locate the stored row, the changed
 * property and its new text value. It also holds the row's position in the grid.
 */
package kd.epm.epbs.business.bd.manage;

/**
 * 表格中一个单元格的修改：哪一行（数据 id、来源 id）、哪个字段、新值
 */
public class ModelEntryGridChange {

    private long id;

    private long sourceid;

    private long catalogid;

    private String propertyName;

    /**
     * The new value is always kept as a string, whatever the field's type, and is left to the code
     * that applies the change.
     */
    private String newValue;

    /**
     * Row position in the grid, kept alongside the ids so the edit can be tied back to the
     * displayed row.
     */
    private int rowIndex;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSourceid() {
        return sourceid;
    }

    public void setSourceid(long sourceid) {
        this.sourceid = sourceid;
    }

    public long getCatalogid() {
        return catalogid;
    }

    public void setCatalogid(long catalogid) {
        this.catalogid = catalogid;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
