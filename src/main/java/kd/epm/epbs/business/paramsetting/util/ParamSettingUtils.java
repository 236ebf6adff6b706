package kd.epm.epbs.business.paramsetting.util;

import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 参数设置工具
 */
public class ParamSettingUtils {

    /** 开发模式：应用配置 epbs.devmodel=true 时可维护系统参数、测试接口 */
    public static boolean isDevModel() {
        return Boolean.parseBoolean(ConfigurationContext.INSTANCE.loadByAppNum(AppTypeEnum.EPBS.getAppNum()).get("epbs.devmodel"));
    }
}
