/*
 * Describes one template column and never changes after construction. FileImportUtils writes its
 * header text into the header row at the column given by the map key, not by columnNum.
 */
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

/**
 * 导入模板的一列：字段、标题与填写说明
 */
public class Header implements Serializable {

    private final String columnNum;

    private final String header;

    private final String comment;

    /**
     * @param columnNum 列对应的字段，如 number、parent.number
     */
    public Header(String columnNum, String header, String comment) {
        this.columnNum = columnNum;
        this.header = header;
        this.comment = comment;
    }

    public String getColumnNum() {
        return columnNum;
    }

    /**
     * A null header is written as an empty cell value.
     */
    public String getHeader() {
        return header;
    }

    public String getComment() {
        return comment;
    }
}
