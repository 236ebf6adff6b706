/*
 * Maps custom property data types to the codes "1" to "5" and records which types take their
 * values from a predefined value list.
 */
package kd.epm.epbs.common.enums.model;

/**
 * 自定义属性的数据类型
 */
public enum PropTypeEnum {

    TEXT("1", false),
    NUMBER("2", false),
    TIME("3", false),
    /**
     * ENUM and BASEDATA are the only types with hasPropValue set to true.
     */
    ENUM("4", true),
    BASEDATA("5", true);

    private final String value;

    /** 属性值取自属性值列表（epbs_propertydefinedvalue） */
    private final boolean hasPropValue;

    PropTypeEnum(String value, boolean hasPropValue) {
        this.value = value;
        this.hasPropValue = hasPropValue;
    }

    public String getValue() {
        return value;
    }

    public boolean isHasPropValue() {
        return hasPropValue;
    }

    public static PropTypeEnum getPropTypeEnum(String value) {
        // Unknown codes and null fall back to TEXT, so a bad stored code reads as a text property
        // rather than failing.
        for (PropTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return TEXT;
    }
}
