/*
 * Bundles the inputs of one ExportDynamicUtil.export call. The fields are final and set once, but
 * the arrays and sets are stored as passed, not copied.
 */
package kd.epm.epbs.common.export;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 数据导出参数：下载所在的视图、文件名、主数据、引用数据、不导出的字段、不导出的引用（实体_主键）
 */
public class ExportDynamicParamVo {

    private final IFormView view;
    private final String fileName;
    /**
     * Either array may be null, and a null array is exported as an empty JSON array.
     */
    private final DynamicObject[] mainObjects;
    private final DynamicObject[] refObjects;
    /**
     * Applied by property name at every level, including nested entry rows, for both main and
     * referenced objects.
     */
    private final Set<String> ignoreFields;
    /**
     * Keys have the form entity name, "_", primary key, such as "epbs_dimension_123". Only
     * referenced objects are checked against them.
     */
    private final Set<String> ignorePks;

    public ExportDynamicParamVo(IFormView view, String fileName, DynamicObject[] mainObjects, DynamicObject[] refObjects,
                                Set<String> ignoreFields, Set<String> ignorePks) {
        this.view = view;
        this.fileName = fileName;
        this.mainObjects = mainObjects;
        this.refObjects = refObjects;
        this.ignoreFields = ignoreFields;
        this.ignorePks = ignorePks;
    }

    public IFormView getView() {
        return view;
    }

    public String getFileName() {
        return fileName;
    }

    public DynamicObject[] getMainObjects() {
        return mainObjects;
    }

    public DynamicObject[] getRefObjects() {
        return refObjects;
    }

    public Set<String> getIgnoreFields() {
        return ignoreFields;
    }

    public Set<String> getIgnorePks() {
        return ignorePks;
    }
}
