/*
 * Form plugin for the parameter designer in development mode. When new data is created, it copies
 * the parameter model's type, form type, form definition, isolation and system flag into form
 * fields. Before saving, it writes the edited fields back into the model. The add-control button
 * opens the control settings form as a modal. When that form closes with a Pair, the returned
 * control is appended to the form definition and the form field is refreshed.
 */
package kd.epm.epbs.formplugin.param.edit;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 参数设计器（ebps_param_set_dev，开发模式）：参数的编码、名称、数据类型、表单类型与表单定义、隔离、系统参数和默认值；
 * 通用表单的控件由控件属性设置（epbs_paramset_controlset）返回后加入表单定义
 */
public class ParamSetDesignPlugin extends ParamSetEditOperation {

    private static final String BTN_ADD_CONTROL = "btn_addcontrol";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADD_CONTROL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ParamSettingModel model = getParamSettingModel();
        // The type field holds the enum index, and a missing type leaves the field empty.
        getModel().setValue("type", model.getType() == null ? null : model.getType().getIndex());
        getModel().setValue("formtype", model.getFormType());
        getModel().setValue("form", model.getForm());
        getModel().setValue("isolate", model.isIsolate());
        getModel().setValue("issys", model.isSys());
        // Clears the changed flag so that the values copied in above do not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    protected void setParams() {
        // In the designer, the params field edits the parameter's stored value, which serves as
        // its default.
        getModel().setValue("params", getParamSettingModel().getParams());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // This runs before super.click so that the parent's OK handling reads the type currently
        // chosen on the form.
        if (BTN_OK.equals(key)) {
            getParamSettingModel().setType(PsDataTypeEnum.getByIndex((Integer) getModel().getValue("type")));
        }
        super.click(evt);
        if (BTN_ADD_CONTROL.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epbs_paramset_controlset");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The control type chosen on the form seeds the control settings form and is passed as
            // the string form of ParamSetControl.
            parameter.setCustomParam("controlset", new ParamSetControl((Integer) getModel().getValue("controltype")).toString());
            parameter.setCustomParam("fromsource", BTN_ADD_CONTROL);
            // The action id BTN_ADD_CONTROL routes the close callback back to the add-control
            // branch in closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, BTN_ADD_CONTROL));
            getView().showForm(parameter);
        }
    }

    /** 控件属性设置返回的控件加入表单定义 */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only Pair results are handled, so closing the settings form without one leaves the form
        // definition unchanged.
        if (BTN_ADD_CONTROL.equals(e.getActionId()) && e.getReturnData() instanceof Pair) {
            ParamSettingModel model = getParamSettingModel();
            // Reloads the form string from the field first, so controls added in earlier round
            // trips and manual edits to the field are kept.
            model.setForm((String) getModel().getValue("form"));
            ParamSetFormModel form = model.getFormModel();
            form.getControls().add(((Pair<Object, ParamSetControl>) e.getReturnData()).getRight());
            // Serialises the updated form model back into the form string, which is then shown in
            // the form field.
            model.setFormWithFormModel(form);
            getModel().setValue("form", model.getForm());
        }
    }

    /** 设计器保存参数的定义：编码、名称、描述、类型和表单 */
    @Override
    public void beforeActionSaveParam() {
        ParamSettingModel model = getParamSettingModel();
        model.setNumber((String) getModel().getValue("number"));
        model.setName((ILocaleString) getModel().getValue("name"));
        model.setDesc((ILocaleString) getModel().getValue("desc"));
        model.setFormType((Integer) getModel().getValue("formtype"));
        model.setForm((String) getModel().getValue("form"));
        model.setIsolate((Boolean) getModel().getValue("isolate"));
        model.setSys((Boolean) getModel().getValue("issys"));
    }

    /** 设计器的参数值即默认值 */
    @Override
    protected PsResultModel getCustomParams() {
        // The params value is used both as the result value and, through String.valueOf, as its
        // single text entry, so a null value becomes the text "null".
        return new PsResultModel(getModel().getValue("params"), Collections.singletonList(String.valueOf(getModel().getValue("params"))));
    }
}
