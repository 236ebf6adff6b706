package kd.epm.epdm.common.enums;

/**
 * 预置模型字段的位置：表头、表体、其他
 */
public enum DataModelPresetFieldTypeEnum {
    /**
     * Title and Line are the header and body positions from the type comment.
     */
    Title, Line, IT
}
