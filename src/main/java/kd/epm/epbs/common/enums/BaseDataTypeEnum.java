/*
 * Base data entity types, keyed by the string codes "1" to "4".
 */
package kd.epm.epbs.common.enums;

/**
 * 基础资料实体的类型：取数据库中的基础资料、取辅助资料、自定义（数据存于 epbs_basedata）
 */
public enum BaseDataTypeEnum {

    DATABASE("1"),
    ASSISTANTDATA("2"),
    CUSTOM("3"),
    MODEL("4");

    private final String code;

    BaseDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eqScene(String code) {
        // Compares the argument with this constant's code; a null argument gives false.
        return this.code.equals(code);
    }

    /** 按编码取类型；未知编码为数据库类型（新建实体的默认类型） */
    public static BaseDataTypeEnum getEnum(String code) {
        // A null code also ends up as DATABASE, because equals with a null argument returns false.
        for (BaseDataTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return DATABASE;
    }
}
