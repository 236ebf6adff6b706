/*
 * Reads one parameter value for a model through ParamSettingService.queryParamSetting and turns
 * whatever object comes back into an int, boolean or String. Each public getter calls the private
 * get first and then converts the result, so callers never deal with the stored form of the value.
 */
package kd.epm.epbs.business.paramsetting;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.epm.epbs.common.apitest.ApiTestClass;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

/**
 * 参数设置的读取（按类型）：模型id为0时取全局设置
 */
@ApiTestClass(feature = ApiTestFeatureEnum.PARAM_SETTING, description = "参数设置读取")
public class ParamSettingServiceHelper {

    private static Object get(long modelId, String number) {
        return ParamSettingService.queryParamSetting(modelId, number);
    }

    /** 整数参数；未设置时为0 */
    @ApiTestMethod(description = "整数参数")
    public static int getInt(long modelId, String number) {
        // A Number is narrowed with intValue. Any other value is parsed from its trimmed text as a
        // BigDecimal and then truncated, so "3.9" gives 3. Null or blank gives 0, and non-numeric
        // text throws NumberFormatException.
        Object value = get(modelId, number);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || StringUtils.isBlank(value.toString()) ? 0 : new BigDecimal(value.toString().trim()).intValue();
    }

    /** 开关参数；未设置时为 false */
    @ApiTestMethod(description = "开关参数")
    public static boolean getBoolean(long modelId, String number) {
        Object value = get(modelId, number);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "1" or "true" in any case gives true. Values such as "0", "yes" or null give false.
        return value != null && ("1".equals(value.toString().trim()) || Boolean.parseBoolean(value.toString().trim()));
    }

    /** 文本参数；未设置时为 null */
    @ApiTestMethod(description = "文本参数")
    public static String getString(long modelId, String number) {
        Object value = get(modelId, number);
        return value == null ? null : value.toString();
    }
}
