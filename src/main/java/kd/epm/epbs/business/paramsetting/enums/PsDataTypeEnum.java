/*
 * Converts parameter values between the text kept in storage and typed Java objects. parse
 * produces Integer, Long, BigDecimal, Boolean, Date or a fastjson JSONObject from the stored
 * string, and format turns a value back into text. ParamSettingModel and ParamSettingUtils pick
 * the converter by the parameter's type index.
 */
package kd.epm.epbs.business.paramsetting.enums;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数值的数据类型：参数值以字符串保存（t_epbs_param_set.fparams），按类型转换
 */
public enum PsDataTypeEnum {

    STRING(0),
    INTEGER(1),
    LONG(2),
    DECIMAL(3),
    BOOLEAN(4),
    DATE(5),
    /** 多个值，以 JSON 对象保存 */
    JSON_MAP(6);

    private final int index;

    PsDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** 参数值是单值（否则为 JSON 对象） */
    public boolean isSingleParam() {
        return this != JSON_MAP;
    }

    public static PsDataTypeEnum getByIndex(int index) {
        for (PsDataTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        // An unknown index falls back to STRING, so values of unrecognised types pass through
        // parse as raw text.
        return STRING;
    }

    /** 保存的字符串转为该类型的值 */
    public Object parse(String text) {
        // Blank text gives null for every type except STRING. STRING returns the text unchanged,
        // including blank or null text.
        if (this != STRING && StringUtils.isBlank(text)) {
            return null;
        }
        switch (this) {
            case INTEGER:
                return Integer.valueOf(text.trim());
            case LONG:
                return Long.valueOf(text.trim());
            case DECIMAL:
                return new BigDecimal(text.trim());
            case BOOLEAN:
                // Only "1" or "true" in any case gives true.
                return "1".equals(text.trim()) || Boolean.parseBoolean(text.trim());
            case DATE:
                // Dates are stored as epoch milliseconds, so "0" parses to 1970-01-01T00:00Z.
                // Non-numeric text throws NumberFormatException.
                return new Date(Long.parseLong(text.trim()));
            case JSON_MAP:
                return JSON.parseObject(text);
            default:
                return text;
        }
    }

    /** 值转为保存的字符串 */
    public String format(Object value) {
        if (value == null) {
            return null;
        }
        switch (this) {
            case DECIMAL:
                // "1.500" becomes "1.5", while "100" stays "100" rather than "1E+2" because
                // toPlainString is used. A value whose text is not numeric throws
                // NumberFormatException.
                return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                // A Boolean is written as is. Other values are normalised, so "1" becomes "true"
                // and "0" becomes "false".
                return String.valueOf(value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
            case DATE:
                // A Date is written as its epoch milliseconds. Any other value is passed through
                // as its own text.
                return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
            case JSON_MAP:
                // A String is taken to be JSON text already and kept unchanged. Maps and other
                // objects are serialised by fastjson.
                return value instanceof String ? (String) value : JSONObject.toJSONString(value);
            default:
                return value.toString();
        }
    }
}
