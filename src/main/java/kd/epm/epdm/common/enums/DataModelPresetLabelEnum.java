/*
 * Label codes for preset-model fields: system attribute "1", dimension "2", metric "3". There is
 * no reverse lookup.
 */
package kd.epm.epdm.common.enums;

/**
 * 预置模型字段的标签：系统属性、维度、度量
 */
public enum DataModelPresetLabelEnum {

    SYS("1"), DIM("2"), METRIC("3");

    private final String value;

    DataModelPresetLabelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
