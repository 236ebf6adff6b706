/*
 * Result of the relational table build: the chosen table name, the field codes handled, or a
 * multilingual error message with its argument.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 关系模型建表的结果：表名、本次建立的列，或失败信息及出错的字段编码
 */
public class ModelErResponse {

    private String tableName;

    /**
     * Final and created empty, so callers add columns through the getter; there is no setter.
     */
    private final List<String> refreshCols = new ArrayList<>();

    private MultiLangEnumBridge errorMsg;

    private String errorNumbers;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** 本次建立的列（字段编码） */
    public List<String> getRefreshCols() {
        return refreshCols;
    }

    public MultiLangEnumBridge getErrorMsg() {
        return errorMsg;
    }

    public String getErrorNumbers() {
        return errorNumbers;
    }

    /**
     * errorNumbers is the text for the message's %s, either the table name or the comma-joined bad
     * field codes.
     */
    public void setError(MultiLangEnumBridge errorMsg, String errorNumbers) {
        this.errorMsg = errorMsg;
        this.errorNumbers = errorNumbers;
    }
}
