/*
 * Helpers for parameter settings: the dev-mode switch, turning values into stored text, and
 * building display text for the parameter list and for operation logs. Password text fields, and
 * parameters whose isshow is off, are masked with a fixed string. Booleans become a localised yes
 * or no, dates are formatted, and multi-value JSON is shown as stored.
 */
package kd.epm.epbs.business.paramsetting.util;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数设置工具
 */
public class ParamSettingUtils {

    private static final String HIDDEN = "******";

    /** 开发模式：应用配置 epbs.devmodel=true 时可维护系统参数、测试接口；设置 -Depbs.devmodel 优先 */
    public static boolean isDevModel() {
        // The system property wins whenever it is set, so -Depbs.devmodel=false overrides an app
        // setting of true. With neither set, parseBoolean(null) gives false.
        String devModel = System.getProperty("epbs.devmodel");
        return Boolean.parseBoolean(devModel != null ? devModel
                : ConfigurationContext.INSTANCE.loadByAppNum(AppTypeEnum.EPBS.getAppNum()).get("epbs.devmodel"));
    }

    /** 参数值转为保存的字符串 */
    public static String convertParams2String(PsDataTypeEnum type, Object value) {
        // With no type the value's own text is used. Otherwise the type's format rules apply.
        return type == null ? (value == null ? null : value.toString()) : type.format(value);
    }

    /** 参数列表的一行：参数值（模型的设置，没有时为默认值）的显示文本；不显示的参数以 * 代替 */
    public static String convertShowParam(DynamicObject row) {
        // The model's own value comes from the entry. When that is empty, the parameter's default
        // value is used.
        String params = row.getString("entryentity.params");
        if (StringUtils.isEmpty(params)) {
            params = row.getString("defaultparams");
        }
        if (!row.getBoolean("isshow")) {
            // For a hidden parameter an empty value stays empty, null or "", and any other value
            // becomes the mask. The list can therefore still tell a set value from an unset one.
            return StringUtils.isEmpty(params) ? params : HIDDEN;
        }
        PsDataTypeEnum type = PsDataTypeEnum.getByIndex(row.getInt("type"));
        // Multi-value JSON_MAP parameters are shown as their stored text.
        if (StringUtils.isEmpty(params) || !type.isSingleParam()) {
            return params;
        }
        Object value = type.parse(params);
        if (value instanceof Boolean) {
            return bool((Boolean) value);
        }
        // For example, BOOLEAN "1" shows the localised yes, DATE "0" shows 1970-01-01 in the
        // server's default time zone, and INTEGER "007" shows "7".
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : String.valueOf(value);
    }

    /** 参数值不显示在列表中：密码 */
    public static boolean isShow(IDataEntityProperty property) {
        // Only password text properties are hidden. Every other property, including a null one, is
        // shown.
        return !(property instanceof TextProp && ((TextProp) property).isPassword());
    }

    public static String formatPropString(Object value, IDataEntityProperty property) {
        return formatPropString(value, property, null);
    }

    /** 字段值的显示文本（操作日志） */
    public static String formatPropString(Object value, IDataEntityProperty property, IClientViewProxy proxy) {
        // Null is checked before masking, so an unset password shows as empty text rather than the
        // mask.
        if (value == null) {
            return "";
        }
        if (!isShow(property)) {
            return HIDDEN;
        }
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            // Multi-basedata entry rows carry the referenced object under fbasedataid, so the
            // method recurses on that object.
            if (dy.containsProperty("fbasedataid")) {
                return formatPropString(dy.get("fbasedataid"), property, proxy);
            }
            // Uses the name when the object has one, and otherwise the primary key value.
            return dy.containsProperty("name") ? String.valueOf(dy.get("name")) : String.valueOf(dy.getPkValue());
        }
        if (value instanceof Collection) {
            // Each element is formatted with the same property and the results are joined with
            // commas, so two users A and B give "A,B".
            return ((Collection<?>) value).stream().map(v -> formatPropString(v, property, proxy)).collect(Collectors.joining(","));
        }
        if (value instanceof Date) {
            // Only a DateTimeProp whose field type is "date" is formatted without the time.
            boolean dateOnly = property instanceof DateTimeProp && "date".equals(((DateTimeProp) property).getFieldType());
            return new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Boolean) {
            return bool((Boolean) value);
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
    }

    private static String bool(boolean value) {
        // Localised yes or no text from the business resource bundle.
        return value ? ResManager.loadKDString("是", "ParamSettingUtils_1", "epm-epbs-business")
                : ResManager.loadKDString("否", "ParamSettingUtils_2", "epm-epbs-business");
    }
}
