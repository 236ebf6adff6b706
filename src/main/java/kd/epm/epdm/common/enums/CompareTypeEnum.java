/*
 * Filter comparison operators, each pairing the stored operator text with a Chinese caption; get
 * resolves saved text back to a constant.
 */
package kd.epm.epdm.common.enums;

/**
 * 过滤条件的比较方式：值为筛选行 filter_compare 保存的运算符
 */
public enum CompareTypeEnum {
    EQ("=", "等于"),
    NE("<>", "不等于"),
    GT(">", "大于"),
    GE(">=", "大于等于"),
    LT("<", "小于"),
    LE("<=", "小于等于"),
    LIKE("like", "包含"),
    NOT_LIKE("not like", "不包含"),
    IN("in", "在列表中"),
    NOT_IN("not in", "不在列表中"),
    IS_NULL("is null", "为空"),
    IS_NOT_NULL("is not null", "不为空");

    private final String value;
    private final String cnName;

    CompareTypeEnum(String value, String cnName) {
        this.value = value;
        this.cnName = cnName;
    }

    public String getValue() {
        return value;
    }

    public String getCnName() {
        return cnName;
    }

    public static CompareTypeEnum get(String value) {
        for (CompareTypeEnum type : values()) {
            // Matches either the operator text, trimmed and case-insensitive, or the constant
            // name, case-insensitive but untrimmed. " LIKE " and "not_like" both resolve, but " NE
            // " matches neither.
            if (type.value.equalsIgnoreCase(value == null ? null : value.trim()) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        // Unknown text, and null, throw instead of returning null.
        throw new IllegalArgumentException("compare type: " + value);
    }
}
