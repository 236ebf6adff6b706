/*
 * Pairs each grantee kind with its stored type value and the entity that holds it, and looks up a
 * constant by either one.
 */
package kd.epm.epbs.common.enums;

/**
 * 数据权限的授权对象类型：用户、用户组（数据角色的类型值，授权对象的实体）
 */
public enum ModelUserTypeEnum {

    USER("1", "bos_user"),
    USERGROUP("2", "bos_usergroup");

    private final String val;

    private final String type;

    ModelUserTypeEnum(String val, String type) {
        this.val = val;
        this.type = type;
    }

    /** 授权对象实体对应的类型 */
    public static ModelUserTypeEnum indexOfType(String type) {
        // Matches the entity name exactly. A null or unknown name returns null, so callers must
        // check the result.
        for (ModelUserTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    /** 类型值对应的授权对象类型；数据角色（0）等为 null */
    public static ModelUserTypeEnum indexOfVal(String val) {
        // For example, "1" gives USER and "2" gives USERGROUP. Matching is exact, so " 1" and null
        // also return null.
        for (ModelUserTypeEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }

    public String getVal() {
        return val;
    }

    public String getType() {
        return type;
    }
}
