/*
 * Maps the period types (month, quarter, half year, custom) to the codes "1" to "4" and back.
 */
package kd.epm.epbs.common.enums.model;

/**
 * 期间视图的期间类型
 */
public enum PeriodTypeEnum {

    MONTH("1"),
    QUARTER("2"),
    HALFYEAR("3"),
    CUSTOM("4");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PeriodTypeEnum get(String value) {
        // Matches exactly. Unknown codes and null give null, unlike PropTimeTypeEnum, which falls
        // back to a default.
        for (PeriodTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
