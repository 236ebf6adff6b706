/*
 * Describes an import template that FileImportUtils reads to lay out a sheet: title, notes, header
 * cells and drop-down lists. Its fields can be changed after construction.
 */
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 导入模板：文件名、标题、说明、各列（列号 -> 列）与下拉列（列号 -> 选项）
 */
public class ImportEntity implements Serializable {

    private String templateName;

    private String sheetTitle;

    private String sheetNotes;

    /**
     * Keys are decimal column numbers as strings, parsed when the sheet is built. Insertion order
     * does not decide where a header goes.
     */
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();

    /**
     * Has no setter, so callers fill it through getComboBoxList. Keys are zero-based data column
     * indexes before the colBegin offset is added.
     */
    private final Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }
}
