/*
 * Known application configuration properties, each wrapping an AppConfigPropBean with its key and
 * default value; ConfigurationContext.loadProp accepts a constant directly. Defaults are strings,
 * so callers must parse numeric ones such as the maximum dimension column count.
 */
package kd.epm.epbs.common.configuration.enums;

import kd.epm.epbs.common.bean.AppConfigPropBean;

/**
 * 应用配置属性（configuration/&lt;应用编码&gt;.properties 中的键与默认值）
 */
public enum AppConfigPropEnum {

    /** 功能权限树中不显示的业务对象：带引号的编码，逗号分隔 */
    FUNCPERM_DELETENODES("funcperm.deletenodes", "''"),

    /** 应用的体系实体 */
    MODEL_FORM("model.form", ""),

    /** 数据角色编辑界面右侧的权限页面 */
    DATA_ROLE_RIGHTAUTH_FORM("datarole.rightauth.form", ""),

    /** 数据角色右侧权限页面的最多维度列数 */
    DATA_ROLE_RIGHTAUTH_MAXDIM("datarole.rightauth.maxdim", "0");

    private final AppConfigPropBean prop;

    AppConfigPropEnum(String key, String defaultValue) {
        this.prop = new AppConfigPropBean(key, defaultValue);
    }

    public AppConfigPropBean getProp() {
        return prop;
    }

    public String getKey() {
        return prop.getKey();
    }
}
