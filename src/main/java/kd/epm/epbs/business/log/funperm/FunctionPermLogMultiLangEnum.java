/*
 * Lists the operation names written into the function-permission log, each paired with a resource
 * key so the name is localized when it is read.
 */
package kd.epm.epbs.business.log.funperm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 体系功能权限日志的操作名称
 */
public enum FunctionPermLogMultiLangEnum {

    Role_Distribute("分配角色", "FunctionPermLogMultiLangEnum_1"),
    Role_DelDistribute("取消分配角色", "FunctionPermLogMultiLangEnum_2"),
    RoleEite_Distribute("角色分配权限", "FunctionPermLogMultiLangEnum_3"),
    RoleEite_DelDistribute("角色取消分配权限", "FunctionPermLogMultiLangEnum_4"),
    Role_Enable("启用角色", "FunctionPermLogMultiLangEnum_5"),
    Role_Disable("禁用角色", "FunctionPermLogMultiLangEnum_6"),
    User_DirectDistribute("用户直接授权", "FunctionPermLogMultiLangEnum_7"),
    User_DelDirectDistribute("取消用户直接授权", "FunctionPermLogMultiLangEnum_8");

    private final String operateName;
    private final String resourceId;

    FunctionPermLogMultiLangEnum(String operateName, String resourceId) {
        this.operateName = operateName;
        this.resourceId = resourceId;
    }

    public String getOperateName() {
        // Resolves the text for resourceId in the epm-epbs-business project, with the enum's
        // literal as the default text.
        return ResManager.loadKDString(operateName, resourceId, "epm-epbs-business", new Object[0]);
    }
}
