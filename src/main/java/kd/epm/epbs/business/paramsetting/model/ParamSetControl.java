/*
 * Holds one control of a common parameter form as a bean serialised to JSON: a type index, a
 * number, a localised name, a tips JSON string and a free-form style map. PsControlFieldUtils
 * reads the defaulted number, the defaulted name and the styles to generate field metadata, entity
 * properties and editors. toString serialises through the same utility. Getters marked
 * serialize=false derive default values without writing them into the stored JSON.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用参数表单的一个控件：类型、编码、名称、提示（JSON）和样式（mustInput、长度、范围、下拉项、基础资料等）
 */
public class ParamSetControl implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 未设置编码时的控件编码：即单值参数的参数值字段 */
    public static final String DEFAULT_NUMBER = "params";

    /**
     * Index into PsControlTypeEnum. Values it does not know behave as TEXT.
     */
    private int type;

    private String number;

    private LocaleString name;

    private String tips;

    /**
     * Keys read elsewhere are mustInput, password and baseEntityId. Flags are compared with
     * Boolean.TRUE, so only a real boolean true counts and the string "true" does not.
     */
    private Map<String, Object> styles;

    public ParamSetControl() {
    }

    public ParamSetControl(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Kept out of JSON so that a control saved without a number stays without one. The "params"
     * default is applied only when the control is read.
     */
    @JSONField(serialize = false)
    public String getNumberWithDefault() {
        return StringUtils.isEmpty(number) ? DEFAULT_NUMBER : number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** 名称，未设置时为控件类型 */
    @JSONField(serialize = false)
    public LocaleString getNameWithDefault() {
        // For example, a control of type 4 with no name gets the name "combo". A new LocaleString
        // is built on every call.
        return name != null ? name : new LocaleString(PsControlTypeEnum.getEnumByIndex(type).name().toLowerCase());
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public Map<String, Object> getStyles() {
        return styles;
    }

    public void setStyles(Map<String, Object> styles) {
        this.styles = styles;
    }

    @Override
    public String toString() {
        return PsControlFieldUtils.toJsonString(this);
    }

    /** 提示设置（epbs_paramset_helptext 返回的 JSON）转为提示 */
    public Tips createTips() {
        Tips result = new Tips();
        if (StringUtils.isEmpty(tips)) {
            return result;
        }
        // The tips text must be a JSON object using the keys Type, Title and Content, which is the
        // shape PsControlFieldUtils.toJsonString writes for a Tips. A missing key leaves that part
        // null, and malformed JSON throws from fastjson.
        JSONObject json = JSON.parseObject(tips);
        result.setType(json.getString("Type"));
        result.setTitle(localeString(json.get("Title")));
        result.setContent(localeString(json.get("Content")));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static LocaleString localeString(Object value) {
        // Title and Content may be a map from locale to text, which a fastjson JSONObject is, or a
        // plain value that is wrapped as a single LocaleString.
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) value);
        }
        return value == null ? null : new LocaleString(value.toString());
    }
}
