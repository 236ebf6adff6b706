/*
 * Maps a date property's kind to the codes "1" and "2" and back.
 */
package kd.epm.epbs.common.enums.model;

/**
 * 日期属性的类型：日期，或日期时间
 */
public enum PropTimeTypeEnum {

    DATE("1"),
    DATETIME("2");

    private final String value;

    PropTimeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PropTimeTypeEnum get(String value) {
        // Anything other than "1" or "2", null included, falls through to DATETIME rather than
        // null.
        for (PropTimeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return DATETIME;
    }
}
