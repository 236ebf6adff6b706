/*
 * Maps a database column type name to a parameter type by case-insensitive lookup in each
 * constant's alias list. The first constant that lists the name wins, and unknown or null names
 * fall back to STRING.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

import java.util.Locale;

/**
 * 数据流参数类型：由过滤字段的数据类型（数据模型字段的 data_type）得到集成服务的参数类型编码
 */
public enum ParamTypeEnum {
    STRING("string", "varchar", "char", "nvarchar", "nchar", "text", "clob", "string"),
    INT("int", "int", "integer", "smallint", "tinyint"),
    LONG("long", "bigint", "long"),
    DECIMAL("decimal", "decimal", "numeric", "number", "double", "float", "real"),
    DATE("date", "date"),
    DATETIME("datetime", "datetime", "timestamp", "time"),
    BOOLEAN("boolean", "boolean", "bit", "bool");

    private final String number;
    /**
     * Aliases matched against lowercased type names; number is the code that getNumber returns.
     */
    private final String[] names;

    ParamTypeEnum(String number, String... names) {
        this.number = number;
        this.names = names;
    }

    public String getNumber() {
        return number;
    }

    /** 按字段数据类型取参数类型，未知类型（或空）按字符串 */
    public static ParamTypeEnum getByName(String name) {
        if (name != null) {
            String type = name.toLowerCase(Locale.ROOT);
            // A length or precision suffix is cut off first, so "VARCHAR(50)" becomes varchar and
            // "decimal(18,2)" becomes decimal. A "(" at position 0 is left in place.
            int pos = type.indexOf('(');
            if (pos > 0) {
                type = type.substring(0, pos);
            }
            for (ParamTypeEnum paramType : values()) {
                for (String n : paramType.names) {
                    // Trimming happens at comparison, so " int " still matches INT.
                    if (n.equals(type.trim())) {
                        return paramType;
                    }
                }
            }
        }
        return STRING;
    }
}
