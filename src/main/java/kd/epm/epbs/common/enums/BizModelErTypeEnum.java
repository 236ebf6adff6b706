/*
 * Field data types of a relational model, each with the SQL column type used for it;
 * DECIMAL(23,10) keeps 10 of its 23 digits after the decimal point.
 */
package kd.epm.epbs.common.enums;

/**
 * 关系模型字段的数据类型及其列类型
 */
public enum BizModelErTypeEnum {

    STRING("1", "VARCHAR(255)"),
    NUMBER("2", "DECIMAL(23,10)"),
    DATE("3", "DATETIME");

    private final String code;

    private final String sqlType;

    BizModelErTypeEnum(String code, String sqlType) {
        this.code = code;
        this.sqlType = sqlType;
    }

    public String getCode() {
        return code;
    }

    public String getSqlType() {
        return sqlType;
    }

    public static BizModelErTypeEnum getByCode(String code) {
        for (BizModelErTypeEnum type : values()) {
            // Unknown or null codes map to STRING, so such fields get a VARCHAR(255) column.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return STRING;
    }
}
