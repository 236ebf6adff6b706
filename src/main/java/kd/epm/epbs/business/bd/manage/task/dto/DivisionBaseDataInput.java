/*
 * Holds the request for a base-data background task: the node id, the export file name, the task
 * type and the grid model to read from.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

import kd.epm.epbs.business.bd.manage.ModelEntryGrid;

/**
 * 基础资料后台任务的输入：节点、文件名、任务类型（export）与表格模型
 */
public class DivisionBaseDataInput {

    private String id;

    /**
     * BaseDataDivisionTask passes this name to the export helper when writing the file.
     */
    private String fileName;

    private String type;

    /**
     * Supplies the object, fields and filter that decide which rows are exported.
     */
    private ModelEntryGrid modelEntryGrid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ModelEntryGrid getModelEntryGrid() {
        return modelEntryGrid;
    }

    public void setModelEntryGrid(ModelEntryGrid modelEntryGrid) {
        this.modelEntryGrid = modelEntryGrid;
    }
}
