/*
 * Holds the row indexes from a member-tree grid operation: the new rows, the row to select and the
 * rows to expand. Expand rows are deduplicated and kept in insertion order.
 */
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 维度管理的成员树表格：新建的行、要展开的行与要选中的行
 */
public class DimManagerMemberTree {

    private int[] rows;

    private Integer selectRow;

    /**
     * Stays null until the first addExpands, so getExpands can return null.
     */
    private Set<Integer> expands;

    public int[] getRows() {
        return rows;
    }

    public void setRows(int[] rows) {
        this.rows = rows;
    }

    public Integer getSelectRow() {
        return selectRow;
    }

    public void setSelectRow(Integer selectRow) {
        this.selectRow = selectRow;
    }

    public Set<Integer> getExpands() {
        return expands;
    }

    public void addExpands(int row) {
        if (expands == null) {
            expands = new LinkedHashSet<>();
        }
        expands.add(row);
    }
}
