/*
 * Converts parameter form definitions and controls to and from JSON with fastjson, and turns each
 * ParamSetControl into what a dynamic form needs. That is design metadata (FieldAp), entity
 * properties added to a MainEntityType, and a runtime FieldEdit. All three use the same key, the
 * control number lowercased, with "params" as the default. The property keys of range controls get
 * suffixes added to that key. Control types resolve through PsControlTypeEnum, so unknown types
 * are treated as text.
 */
package kd.epm.epbs.business.paramsetting.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;

/**
 * 通用参数表单：表单定义与控件的 JSON，由控件生成字段（设计元数据、实体属性、运行时控件）
 */
public class PsControlFieldUtils {

    public static ParamSetFormModel castJson2Form(String json) {
        return JSON.parseObject(json, ParamSetFormModel.class);
    }

    public static ParamSetControl castJson2Control(String json) {
        return JSON.parseObject(json, ParamSetControl.class);
    }

    /** 对象转 JSON；提示以平台的键（Type、Title、Content）保存 */
    public static String toJsonString(Object value) {
        // A Tips is written as a map with a _Type_ marker and the keys Type, Title and Content,
        // which ParamSetControl.createTips reads back. A null tips type is written as "text".
        if (value instanceof Tips) {
            Tips tips = (Tips) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("_Type_", "Tips");
            map.put("Type", tips.getType() == null ? "text" : tips.getType());
            map.put("Title", tips.getTitle());
            map.put("Content", tips.getContent());
            return JSON.toJSONString(map);
        }
        return JSON.toJSONString(value);
    }

    private static String key(ParamSetControl control) {
        // Locale.ROOT keeps the key independent of the server locale, so "MyParam" becomes
        // "myparam". Two controls whose numbers differ only in case get the same key.
        return control.getNumberWithDefault().toLowerCase(Locale.ROOT);
    }

    private static Object style(ParamSetControl control, String name) {
        // Returns null when the control has no style map or the style is absent.
        return control.getStyles() == null ? null : control.getStyles().get(name);
    }

    /** 控件的设计元数据：字段类型由控件类型决定 */
    public static FieldAp createFieldAp(ParamSetControl control) {
        Field field;
        try {
            // Instantiates the Field class mapped to the control type. Reflection failures are
            // rethrown as IllegalStateException.
            field = PsControlTypeEnum.getEnumByIndex(control.getType()).getClazz().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        field.setKey(key(control));
        field.setName(control.getNameWithDefault());
        field.setMustInput(Boolean.TRUE.equals(style(control, "mustInput")));
        FieldAp ap = new FieldAp();
        ap.setKey(field.getKey());
        ap.setField(field);
        return ap;
    }

    /** 控件的实体属性，注册到表单的实体类型上（范围控件为开始、结束两个属性） */
    public static void createFieldProp(ParamSetControl control, MainEntityType type) {
        String key = key(control);
        PsControlTypeEnum controlType = PsControlTypeEnum.getEnumByIndex(control.getType());
        List<DynamicProperty> props = new ArrayList<>();
        switch (controlType) {
            case INTEGER:
                props.add(new FieldProp(key, "integer"));
                break;
            case DECIMAL:
                props.add(new FieldProp(key, "decimal"));
                break;
            case CHECKBOX:
                props.add(new BooleanProp(key));
                break;
            case COMBO:
            case MULCOMBO:
            case RADIOGROUP:
                props.add(new FieldProp(key, "combo"));
                break;
            case BASEDATA:
                // The baseEntityId style names the referenced entity. It must be a String or the
                // cast throws ClassCastException, and when it is missing the referenced entity is
                // null.
                props.add(new BasedataProp(key, "basedata", (String) style(control, "baseEntityId")));
                break;
            case USER:
                // User controls always reference bos_user.
                props.add(new BasedataProp(key, "user", "bos_user"));
                break;
            case MULBASEDATA:
                props.add(new MulBasedataProp(key, (String) style(control, "baseEntityId")));
                break;
            case DATE:
                props.add(new DateTimeProp(key, "date"));
                break;
            case DATETIME:
                props.add(new DateTimeProp(key, "datetime"));
                break;
            // A range control gets two properties. For example, number "period" gives
            // period_startdate and period_enddate. TIMERANGE works the same way with integer
            // _starttime and _endtime properties.
            case DATERANGE:
                props.add(new DateTimeProp(key + "_startdate", "date"));
                props.add(new DateTimeProp(key + "_enddate", "date"));
                break;
            case TIMERANGE:
                props.add(new FieldProp(key + "_starttime", "integer"));
                props.add(new FieldProp(key + "_endtime", "integer"));
                break;
            // Reached by TEXT and RADIO, which have no case of their own. The password style is
            // applied only on this branch.
            default:
                TextProp text = new TextProp(key);
                text.setPassword(Boolean.TRUE.equals(style(control, "password")));
                props.add(text);
                break;
        }
        // Every generated property gets the same display name and mustInput flag, so both ends of
        // a range are required together.
        for (DynamicProperty p : props) {
            p.setDisplayName(control.getNameWithDefault());
            p.setMustInput(Boolean.TRUE.equals(style(control, "mustInput")));
            type.addProperty(p);
        }
    }

    /** 控件的运行时控件：基础资料为可选择的基础资料控件 */
    public static FieldEdit createFieldEdit(ParamSetControl control, IFormView view) {
        PsControlTypeEnum controlType = PsControlTypeEnum.getEnumByIndex(control.getType());
        // BASEDATA, USER and MULBASEDATA get a BasedataEdit. Every other type gets a plain
        // FieldEdit.
        FieldEdit edit = controlType == PsControlTypeEnum.BASEDATA || controlType == PsControlTypeEnum.USER
                || controlType == PsControlTypeEnum.MULBASEDATA ? new BasedataEdit() : new FieldEdit();
        edit.setKey(key(control));
        edit.setView(view);
        return edit;
    }
}
