/*
 * Maps each permission-control dimension type to the business object id of the model it covers,
 * such as "epbs_model" or "bcm_model".
 */
package kd.epm.epbs.common.enums;

/**
 * 权限控制维度类型：按体系授权时，权限记录的维度类型(dimtype)为枚举名或维度业务对象
 */
public enum PermCtrlTypeEnum {
    DIM_EPBS_MODEL("epbs_model"),
    DIM_BCM_MODEL("bcm_model"),
    DIM_DM_MODEL("fidm_model"),
    DIM_EPM_MODEL("epm_model");

    private final String bizObjectId;

    PermCtrlTypeEnum(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}
