/*
 * Fixed authorization tabs, keyed by a long bizId and each tied to the permission type it belongs
 * to; indexofBizAuthId turns a stored bizId back into its tab.
 */
package kd.epm.epbs.common.enums;

/**
 * 权限设置的固定标签页（授权方式）：维度权限的单维度、维度组合，管理权限的业务数据、维度；
 * 业务权限的标签页是各业务类型（epbs_auth_bizset 的记录），不在此列，统归 BIZ
 */
public enum AuthTypeTabEnum {

    SINGLE_DIM(1L, AuthTypeEnum.DIM, new MultiLangEnumBridge("单维度", "AuthTypeTabEnum_0", "epm-epbs-common")),
    Multi_DIM(2L, AuthTypeEnum.DIM, new MultiLangEnumBridge("维度组合", "AuthTypeTabEnum_1", "epm-epbs-common")),
    ADMIN_BIZ(3L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("业务数据", "AuthTypeTabEnum_2", "epm-epbs-common")),
    ADMIN_DIM(4L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("维度", "AuthTypeTabEnum_3", "epm-epbs-common")),
    BIZ(0L, AuthTypeEnum.BIZ, new MultiLangEnumBridge("业务数据", "AuthTypeTabEnum_4", "epm-epbs-common"));

    /** 授权方式的标识：权限设置（epbs_auth_set）的 authbiz */
    private final long bizId;

    private final AuthTypeEnum authType;

    private final MultiLangEnumBridge desc;

    AuthTypeTabEnum(long bizId, AuthTypeEnum authType, MultiLangEnumBridge desc) {
        this.bizId = bizId;
        this.authType = authType;
        this.desc = desc;
    }

    public long getBizId() {
        return bizId;
    }

    public AuthTypeEnum getAuthType() {
        return authType;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /** 授权方式标识对应的标签页；业务类型的标识为 BIZ */
    public static AuthTypeTabEnum indexofBizAuthId(long bizId) {
        for (AuthTypeTabEnum value : values()) {
            // BIZ is skipped here, so its 0 never matches directly; ids 1 to 4 map to their
            // constants, and any other id, 0 included, falls through to BIZ, e.g. 3 gives
            // ADMIN_BIZ and 12345 gives BIZ.
            if (value != BIZ && value.bizId == bizId) {
                return value;
            }
        }
        return BIZ;
    }
}
