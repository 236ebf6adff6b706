/*
 * Holds one preset parameter as seen under one model, built from a DynamicObject by
 * createInstance, which also looks up the current value text through
 * ParamSettingService.queryParamString. The value stays as a string in params, and
 * getParamsWithDateType and setParamsWithDateType convert it through the PsDataTypeEnum in type.
 * The form string means different things by formType: JSON of a ParamSetFormModel for common and
 * default forms, or a form id for custom forms. getFormId and getFormModel interpret it.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 一个参数（epbs_preset_param）在一个模型下的设置：传给参数值表单和参数设计器，保存时交给 ParamSetSaveOp
 */
public class ParamSettingModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parameter record id. setId(null) stores 0.
     */
    private long id;

    private long modelId;

    private String number;

    private LocaleString name;

    private LocaleString desc;

    private PsDataTypeEnum type;

    private int formType;

    /** 表单定义：通用/默认表单为 ParamSetFormModel 的 JSON，自定义表单为表单标识 */
    private String form;

    private boolean isolate;

    private boolean sys;

    /**
     * Defaults to true for instances built by hand. createInstance overwrites it from isshow.
     */
    private boolean show = true;

    /** 参数值（字符串） */
    private String params;

    /**
     * Ids of the multi-basedata entries in nodeids, read from each row's fbasedataid_id.
     */
    private List<Long> nodes = new ArrayList<>();

    public static ParamSettingModel createInstance(DynamicObject dy, long modelId) {
        ParamSettingModel model = new ParamSettingModel();
        model.id = dy.getLong("id");
        model.modelId = modelId;
        model.number = dy.getString("number");
        model.name = copy(dy.getLocaleString("name"));
        model.desc = copy(dy.getLocaleString("desc"));
        // An unknown type index becomes STRING.
        model.type = PsDataTypeEnum.getByIndex(dy.getInt("type"));
        model.formType = dy.getInt("formtype");
        model.form = dy.getString("form");
        model.isolate = dy.getBoolean("isolate");
        model.sys = dy.getBoolean("issys");
        model.show = dy.getBoolean("isshow");
        model.params = ParamSettingService.queryParamString(dy, modelId);
        dy.getDynamicObjectCollection("nodeids").forEach(n -> model.nodes.add(n.getLong("fbasedataid_id")));
        return model;
    }

    private static LocaleString copy(LocaleString value) {
        return value == null ? null : LocaleString.fromMap(value);
    }

    /** 参数值表单 */
    public String getFormId() {
        PsFormTypeEnum formType = PsFormTypeEnum.getByIndex(this.formType);
        // For example, formType 1 gives epbs_paramsetting_common, and formType 2 with form
        // "my_form" gives "my_form". An unknown formType resolves to the default form.
        return formType == PsFormTypeEnum.CUSTOM ? form : formType.getFormId();
    }

    public ParamSetFormModel getFormModel() {
        // An empty form gives a new definition with no controls instead of null.
        return StringUtils.isEmpty(form) ? new ParamSetFormModel() : PsControlFieldUtils.castJson2Form(form);
    }

    public void setFormWithFormModel(ParamSetFormModel formModel) {
        // Replaces whatever the form string held before with the serialised definition.
        this.form = PsControlFieldUtils.toJsonString(formModel);
    }

    /** 参数值，按数据类型转换（日期为 Date，多值为 JSON 对象） */
    public Object getParamsWithDateType() {
        // For example, type DATE with params "86400000" gives a Date one day after the epoch. A
        // null type gives null whatever params holds.
        return type == null ? null : type.parse(params);
    }

    public void setParamsWithDateType(Object value) {
        // Reverse of the getter. A null type clears params.
        this.params = type == null ? null : type.format(value);
    }

    public String getParams() {
        return params;
    }

    public long getId() {
        return id;
    }

    /**
     * The parameter is boxed, and null is stored as 0. setModelId follows the same rule.
     */
    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId == null ? 0L : modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        // Any ILocaleString is converted into a LocaleString through fromMap, and null stays null.
        // setDesc works the same way.
        this.name = name == null ? null : LocaleString.fromMap(name);
    }

    public ILocaleString getDesc() {
        return desc;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc == null ? null : LocaleString.fromMap(desc);
    }

    public PsDataTypeEnum getType() {
        return type;
    }

    public void setType(PsDataTypeEnum type) {
        this.type = type;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    public void setSys(boolean sys) {
        this.sys = sys;
    }

    public int getFormType() {
        return formType;
    }

    public String getForm() {
        return form;
    }

    public boolean isIsolate() {
        return isolate;
    }

    public boolean isSys() {
        return sys;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public List<Long> getNodes() {
        return nodes;
    }

    public void setNodes(List<Long> nodes) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach this model. A null argument throws NullPointerException.
        this.nodes = new ArrayList<>(nodes);
    }
}
