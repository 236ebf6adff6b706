/*
 * Value holder for one preset-model field, filled only through the constructor and read through
 * getters. With no setters, an instance does not change after it is created.
 */
package kd.epm.epdm.common.entity;

/**
 * 预置模型的一个字段（epdm_dm_preset 的一行）
 */
public class EPDMDataModelPreset {

    /** 字段名，如 fdim1 */
    private String field;
    /** 字段名称 */
    private String content;
    /** 引用类型（DataModelRefTypeEnum 的名称） */
    private String refType;
    /** 引用对象：实体编码、辅助资料分组或枚举的 id */
    private String ref;

    /**
     * Arguments are stored as given, with no null or format checks.
     */
    public EPDMDataModelPreset(String field, String content, String refType, String ref) {
        this.field = field;
        this.content = content;
        this.refType = refType;
        this.ref = ref;
    }

    public String getField() {
        return field;
    }

    public String getContent() {
        return content;
    }

    public String getRefType() {
        return refType;
    }

    public String getRef() {
        return ref;
    }
}
