/*
 * Permission set types, each with a numeric code (0, 1, 2) and a multi-language name; indexof maps
 * a code back to its constant.
 */
package kd.epm.epbs.common.enums;

/**
 * 权限集的类型：管理权限、维度权限、业务权限（权限集设置界面的 authtype 参数为其类型值）
 */
public enum AuthTypeEnum {

    ADMIN(0, new MultiLangEnumBridge("管理权限", "AuthTypeEnum_0", "epm-epbs-common")),
    DIM(1, new MultiLangEnumBridge("维度权限", "AuthTypeEnum_1", "epm-epbs-common")),
    BIZ(2, new MultiLangEnumBridge("业务权限", "AuthTypeEnum_2", "epm-epbs-common"));

    private final int type;

    private final MultiLangEnumBridge desc;

    AuthTypeEnum(int type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /** 类型值对应的权限类型 */
    public static AuthTypeEnum indexof(int type) {
        // Linear scan over the three constants; any code outside 0 to 2 returns null, so callers
        // have to handle a missing type.
        for (AuthTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
