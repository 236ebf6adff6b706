/*
 * Pairs the grid's custom-field columns with the storage columns that hold them. The two lists are
 * matched by position, so index i of one belongs with index i of the other.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义字段的表格列（b0,b1,...）与其在 epbs_basedata 中的存储列（field&lt;n&gt;），一一对应
 */
public class ModelCustomSelectField {

    /**
     * Grid column keys such as b0 and b1; keep its order and length the same as actualField.
     */
    private List<String> showField = new ArrayList<>();

    /**
     * Storage column names; the entry at each index holds the data for the grid column at that
     * index in showField.
     */
    private List<String> actualField = new ArrayList<>();

    public List<String> getShowField() {
        return showField;
    }

    public void setShowField(List<String> showField) {
        this.showField = showField;
    }

    public List<String> getActualField() {
        return actualField;
    }

    public void setActualField(List<String> actualField) {
        this.actualField = actualField;
    }
}
