/*
 * Backs a parameter edit form. It reads the serialized ParamSettingModel passed in by the opener,
 * fills the header fields and parameter fields from it, and on the OK button checks required
 * fields, gathers the field values into a PsResultModel and saves them with ParamSetSaveOp. The
 * model is loaded lazily once per plugin instance and is then shared by loading, validation and
 * saving, which all read and write the same object. A dirty flag is set on every property change
 * and cleared just before each close the code itself starts. Because of this, beforeClosed asks
 * for confirmation only when the user leaves with unsaved edits. Subclasses can change the ignored
 * properties, validation, parameter mapping and post-save work through the protected hooks.
 */
package kd.epm.epbs.formplugin.param.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.paramsetting.ParamSetSaveOp;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc Description: 基础预置参数编辑页面基类（参数编辑和系统参数编辑）
 */
public class ParamSetEditOperation extends AbstractFormPlugin {

    protected static final String BTN_OK = "btnok";

    /**
     * Header fields that are filled from the model's own number, name, description and model id.
     * They are skipped when parameter values are loaded into the form or read back out of it.
     */
    protected static final List<String> DefaultIgnoreProperties = Lists.newArrayList("number", "name", "desc", "multilanguagetext", "model");
    /**
     * 模型信息
     */
    private ParamSettingModel paramSettingModel;

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setParamSettingModel();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control src = (Control) evt.getSource();
        final String key = src.getKey();
        if (BTN_OK.equals(key)) {
            // getCustomParams reads the type to choose between the single and multiple parameter
            // paths, so without a type nothing is validated or saved.
            if (getParamSettingModel().getType() == null) {
                return;
            }
            if (validateBeforeSave()) {
                actionSaveParam(getCustomParams());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Marks the form dirty on any field change so that beforeClosed can warn before unsaved
        // edits are lost.
        this.getModel().setDataChanged(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        if (this.getModel().getDataChanged()) {
            Map<Integer, String> btnNames = new HashMap<>(2);
            btnNames.put(2, OperationTypeEnum.BACK_EDIT.getNameString());
            btnNames.put(6, OperationTypeEnum.EXIT.getNameString());
            // The two buttons are relabelled with operation names, and the callback id
            // "treeClick_confirm" is the one matched in confirmCallBack.
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。","ParamSetEditOperation_1", "epm-epbs-formplugin")
                    , "",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("treeClick_confirm", this), btnNames);
            // Cancels this close, so the form closes only through confirmCallBack after the user
            // confirms.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        final String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("treeClick_confirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Clearing the flag first stops beforeClosed from asking again when close() below
            // fires it.
            getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * 设置参数模型数据
     */
    private void setParamSettingModel() {
        ParamSettingModel paramSettingModel = getParamSettingModel();
        if (paramSettingModel == null) {
            return;
        }
        this.getModel().setValue("name", paramSettingModel.getName());
        this.getModel().setValue("number", paramSettingModel.getNumber());
        this.getModel().setValue("desc", paramSettingModel.getDesc());
        // The model id is written only when the form actually has a "model" control.
        if (getControl("model") != null) {
            this.getModel().setValue("model", paramSettingModel.getModelId());
        }

        setParams();
    }

    protected void setParams(){
        // getParamSettingModel also initialises the field, so the direct field reads below cannot
        // hit null.
        Object params = this.getParamSettingModel().getParamsWithDateType();
        if (paramSettingModel.getType() == null) {
            return;
        }
        // A single parameter puts the whole stored value into the one "params" field. Otherwise
        // params must be a JSONObject keyed by property name, and each non-ignored property is
        // filled from its entry.
        if (this.paramSettingModel.getType().isSingleParam()) {
            this.getModel().setValue("params", params);
        }else {
            List<String> ignoreProperties = getIgnoreProperties();
            for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
                if (ignoreProperties.contains(property.getName())) {
                    continue;
                }
                setParamByJson((JSONObject) params, property);
            }
        }
    }


    /**
     * Deserializes the model on the first call from the show parameter stored under PARAM_SETTING.
     * If nothing was passed, it creates an empty model instead, so callers always get an object.
     * The same instance is returned for the life of the plugin.
     */
    public final ParamSettingModel getParamSettingModel() {
        if (this.paramSettingModel == null) {
            final String paramsettingModel = (String) this.getView().getFormShowParameter().getCustomParam(ParamSetEditPage.PARAM_SETTING);
            if (paramsettingModel != null)
                this.paramSettingModel = (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(paramsettingModel);
        }
        if (this.paramSettingModel == null)
            this.paramSettingModel = new ParamSettingModel();
        return this.paramSettingModel;
    }

    /**
     * 父子实现保存之前
     */
    public void beforeActionSaveParam() {
        // 更新系统参数时，不更新名称和描述
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
            // Only a new record takes its number, name and description from the form; in any other
            // status the values already in the model are kept.
            ParamSettingModel paramSettingModel = getParamSettingModel();
            paramSettingModel.setNumber(this.getModel().getValue("number").toString());
            paramSettingModel.setName((ILocaleString) this.getModel().getValue("name"));
            paramSettingModel.setDesc((ILocaleString) this.getModel().getValue("desc"));
        }
    }

    /**
     * 保存参数，子类如需在保存后执行操作，请重写 afterSave
     * @param res 参数集合
     */
    public void actionSaveParam(PsResultModel res) {
        beforeActionSaveParam();

        ParamSettingModel paramSettingModel = getParamSettingModel();
        // The collected values and the show flag overwrite those in the shared model before it is
        // saved.
        paramSettingModel.setParamsWithDateType(res.getParams());
        paramSettingModel.setShow(res.isShow());
        // The first argument tells the save whether the form was opened in ADDNEW status.
        EpbsOperationResult save = new ParamSetSaveOp(
                OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()
                , paramSettingModel
                , res.getOperationLogs()).save();
        if (save.isSuccess()) {
            afterSave();
            // On success the parent receives an empty result, and the flag is cleared so that the
            // close does not trigger the unsaved-changes prompt. On failure the form stays open
            // and shows the message.
            getView().returnDataToParent(new EpbsOperationResult());
            this.getModel().setDataChanged(false);
            getView().close();
        } else {
            getView().showTipNotification(save.getMsg());
        }
    }

    protected List<String> getIgnoreProperties(){
        return DefaultIgnoreProperties;
    }

    /**
     * Does nothing when there is no JSON, no control for the property, an entry property, or no
     * value under that name.
     */
    protected void setParamByJson(JSONObject jsonObj, IDataEntityProperty property){
        String name = property.getName();
        if (null == jsonObj || null == getControl(name)) {
            return;
        }
        Object value = jsonObj.get(name);
        if (property instanceof EntryProp || null == value) {
            return;
        }
        if (property instanceof DateTimeProp){
            // Dates are stored as epoch milliseconds; the cast expects the JSON to hold a Long.
            value = new Date((long)value);
        }else if (property instanceof MulBasedataProp){
            // Multi-select values arrive as a JSON array and are passed on as an Object array.
            value = ((JSONArray) value).toArray();
        }
        this.getModel().setValue(name.toLowerCase(Locale.ROOT), value);
    }

    protected PsResultModel getCustomParams() {
        // The single-parameter result is the "params" value, the show flag from its property, and
        // one log line "display name:formatted value". The property name is used when no display
        // name exists.
        if (getParamSettingModel().getType().isSingleParam()) {
            IDataEntityProperty property = getModel().getProperty("params");
            String s = ParamSettingUtils.formatPropString(getModel().getValue("params"), property);
            String displayName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
            return new PsResultModel(getModel().getValue("params"), ParamSettingUtils.isShow(property), Collections.singletonList(displayName + ":" + s));
        }

        List<String> ignoreProperties = getIgnoreProperties();

        Map<String, Object> customParams = Maps.newHashMap();
        StringJoiner opLogs = new StringJoiner(";");
        DataEntityPropertyCollection propertyCollection = getModel().getDataEntity().getDynamicObjectType().getProperties();
        // 基础单选属性值为id
        Set<String> baseIdProps = propertyCollection.stream()
                .filter(e -> e instanceof BasedataProp)
                .map(e -> e.getName() + "_id")
                .collect(Collectors.toSet());
        for (IDataEntityProperty property : propertyCollection) {
            final String propName = property.getName();
            if (ignoreProperties.contains(propName) || baseIdProps.contains(propName)) {
                continue;
            }
            Object propValue = getModel().getValue(propName);
            if (property instanceof BasedataProp) {
                DynamicObject dyn = (DynamicObject) propValue;
                // An empty basedata field is saved as 0L.
                customParams.put(propName, null != dyn ? dyn.getPkValue() : 0L);
            } else if (property instanceof MulBasedataProp) {
                MulBasedataDynamicObjectCollection list = (MulBasedataDynamicObjectCollection) propValue;
                // A multi-basedata field is saved as the list of its rows' fbasedataid_id values.
                customParams.put(propName, list.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList()));
            }  else if (!(property instanceof EntryProp)){
                customParams.put(propName, propValue);
            }

            // Entry properties stay out of the map but are still formatted into the log.
            final String showParam = ParamSettingUtils.formatPropString(propValue, property, getView().getService(IClientViewProxy.class));
            String key = property.getDisplayName() == null ? propName : property.getDisplayName().getLocaleValue();

            // When the property count minus the companion count is exactly 5, log entries carry no
            // label. For example, 7 properties with 2 companions gives 5 and a log like "v1;v2";
            // any other count gives "Name:v1;Other:v2".
            if (propertyCollection.size() - baseIdProps.size() == 5) {
                opLogs.add(showParam);
            } else {
                opLogs.add(key + ":" + showParam);
            }
        }
        return new PsResultModel(customParams, Collections.singletonList(opLogs.toString()));
    }

    protected boolean validateBeforeSave(){
        return this.validateMustInput();
    }

    protected boolean validateMustInput() {
        return this.validateMustInput(this.getMustInputKey());
    }

    /**
     * Collects a FieldTip, in property order, for each required property left empty. An empty list
     * means all required fields are filled.
     */
    public final List<FieldTip> getMustInputKey() {
        List<FieldTip> keys = Lists.newArrayList();
        DataEntityPropertyCollection props = this.getModel().getDataEntity().getDataEntityType().getProperties();
        props.forEach((e) -> {
            FieldTip fieldTip = this.getMustInputKey(e);
            if (null != fieldTip) {
                keys.add(this.getMustInputKey(e));
            }

        });
        return keys;
    }

    public final FieldTip getMustInputKey(String propName) {
        DataEntityPropertyCollection props = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // Yields null when no property has that name.
        IDataEntityProperty prop = props.stream().filter((e) -> Objects.equals(propName, e.getName())).findFirst().orElseGet(() -> null);
        return null != prop ? this.getMustInputKey(prop) : null;
    }

    private FieldTip getMustInputKey(IDataEntityProperty prop) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FieldTip mustInputKey = null;
        // Boolean properties are never reported as missing.
        if (!(prop instanceof BooleanProp)) {
            String propName = prop.getName();
            // The raw stored value is tested with StringUtils.isBlank for field and basedata
            // properties.
            boolean isPropNull = StringUtils.isBlank(dataEntity.get(propName));
            if (prop instanceof FieldProp) {
                if (((FieldProp)prop).isMustInput() && isPropNull) {
                    mustInputKey = this.buildNullFieldTip(propName);
                }
            } else if (prop instanceof BasedataProp) {
                if (((BasedataProp)prop).isMustInput() && isPropNull) {
                    mustInputKey = this.buildNullFieldTip(propName);
                }
            } else if (prop instanceof MulBasedataProp && ((MulBasedataProp)prop).isMustInput() && CollectionUtils.isEmpty((ArrayList)dataEntity.get(propName))) {
                mustInputKey = this.buildNullFieldTip(propName);
            }
        }

        return mustInputKey;
    }

    private FieldTip buildNullFieldTip(String propName) {
        return new FieldTip(FieldTip.FieldTipsLevel.Error,
                FieldTip.FieldTipsTypes.notNull,
                propName,
                new LocaleString(ResManager.loadKDString("值不能为空","ParamSetEditOperation_2", "epm-epbs-formplugin")).getLocaleValue());
    }

    protected boolean validateMustInput(List<FieldTip> fieldKeys) {
        // Builds one message that names every missing field by display name, each in quotes and
        // followed by a comma. It shows the message and returns false; an empty list returns true.
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        if (fieldKeys.size() != 0) {
            StringBuilder errorDesc =
                    new StringBuilder(ResManager.loadKDString("请按要求填写", "ParamSetEditOperation_3", "epm-epbs-formplugin"));
            for (FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                // Each tip's field key must name a property here that has a display name.
                String paramName = properties.get(paramKey).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }

            // The trailing comma becomes '。', so for fields A and B the text ends “A”,“B”。
            errorDesc.setCharAt(errorDesc.length() - 1, '。');

            this.getView().showTipNotification(errorDesc.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Empty hook, run after a successful save and before the result is returned and the form
     * closes.
     */
    protected void afterSave() {
    }

    public final long getModelId() {
        return this.getParamSettingModel().getModelId();
    }


}
