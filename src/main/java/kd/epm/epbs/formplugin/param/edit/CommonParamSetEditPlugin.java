/*
 * Builds a parameter-editing form at runtime from a serialized parameter-setting model carried in
 * the show parameter under "epbs_paramsetting_model". loadCustomControlMetas reads that model,
 * fills in translations missing for the current language, and emits the panel metadata.
 * getEntityType registers one property per control on a cloned entity type, so createNewData can
 * build a data entity holding every dynamic field. beforeBindData inserts the runtime panel into
 * "contentpanelap" and setParams writes the stored values into it. A click on btnok validates each
 * control, collects values per control type and saves them with a "name:value" operation log;
 * createDynamicAp is shared so metadata and runtime panel have the same layout.
 */
package kd.epm.epbs.formplugin.param.edit;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.TipsSupport;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.multilingual.MultilingualRecordService;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

public class CommonParamSetEditPlugin extends ParamSetEditOperation {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 构建动态输入字段面板
        FormShowParameter source = (FormShowParameter) e.getSource();
        // checkLanguage runs before the panel is built so that any names, tips and item titles it
        // patches reach the generated metadata.
        ParamSettingModel paramSettingModel = (ParamSettingModel) ObjectSerialUtil.deSerializedBytes( (String) source.getCustomParam("epbs_paramsetting_model"));
        checkLanguage(paramSettingModel,source);
        FieldsetPanelAp ap = createDynamicAp(paramSettingModel.getFormModel().getControls());
        Map<String,Object> mapHead = new HashMap<>();
        mapHead.put( "id", "fieldsetpanelap");
        // Only the "items" of the generated control map are copied, under the id
        // "fieldsetpanelap", the same key createDynamicAp gives the panel.
        mapHead.put("items",ap.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Acts only in EDIT status; for each control, fills in the current language's text when it is
     * missing, from multilingual records numbered "<model number>_..." such as "P01_c1",
     * "P01_c1_tips_content" or "P01_c1_items_1".
     */
    private void checkLanguage(ParamSettingModel paramSettingModel,FormShowParameter source) {
        if(source.getStatus()!= OperationStatus.EDIT){
            return;
        }
        Map<String, ILocaleString> localMap = new MultilingualRecordService("0").queryLocale(new QFilter("number,name","like",paramSettingModel.getNumber()+"_%"));
        if(!localMap.isEmpty()){
            AtomicBoolean flag = new AtomicBoolean(false);
            ParamSetFormModel formModel = paramSettingModel.getFormModel();
            for(ParamSetControl control:formModel.getControls()){
                String key = paramSettingModel.getNumber()+"_"+control.getNumberWithDefault();
                //翻译名称为空时
                if(control.getName() != null && !control.getName().containsKey(Lang.get().getLangTag())){
                    ILocaleString name = localMap.get(key);
                    if(name!=null){
                        control.setName(LocaleString.fromMap(name));
                        flag.set(true);
                    }
                }
                //翻译描述为空时
                if(StringUtils.isNotEmpty(control.getTips())){
                    // Tips are parsed into a Tips object, patched, and written back as JSON
                    // whenever the tips string is non-empty, even when nothing changed.
                    Tips tips = control.createTips();
                    if(tips.getContent() != null && !tips.getContent().containsKey(Lang.get().getLangTag()) && localMap.containsKey(key+"_tips_content")){
                        tips.setContent(LocaleString.fromMap(localMap.get(key+"_tips_content")));
                        flag.set(true);
                    }
                    if(tips.getTitle() != null && !tips.getTitle().containsKey(Lang.get().getLangTag()) && localMap.containsKey(key+"_tips_title")){
                        tips.setTitle(LocaleString.fromMap(localMap.get(key+"_tips_title")));
                        flag.set(true);
                    }
                    control.setTips(PsControlFieldUtils.toJsonString(tips));
                }
                //翻译列表项名称为空时
                if(control.getType()==PsControlTypeEnum.MULCOMBO.getIndex() ||control.getType()==PsControlTypeEnum.COMBO.getIndex() || control.getType()==PsControlTypeEnum.RADIOGROUP.getIndex()){
                    ((List<Map>) control.getStyles().getOrDefault("comboxItems", new ArrayList<>())).forEach(m->{
                        Map title = (Map) m.get("title");
                        // The item title map is patched in place by merging every language of the
                        // found record; the flag is set whenever the current language is missing,
                        // whether or not a record was found.
                        if(title!=null && !title.containsKey(Lang.get().getLangTag())){
                            ILocaleString title2 = localMap.get(key+"_items_"+m.get("value"));
                            if(title2!=null){
                                title.putAll(title2);
                            }
                            flag.set(true);
                        }
                    });
                }
            }
            // Re-serializes the patched model into the same custom parameter only when something
            // was marked as changed, so later reads of that parameter see the translations.
            if(flag.get()){
                paramSettingModel.setFormWithFormModel(formModel);
                source.setCustomParam("epbs_paramsetting_model", ObjectSerialUtil.toByteSerialized(paramSettingModel));
            }
        }

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // The default entity is replaced by an empty object of the current entity type, which
        // includes the dynamic properties added in getEntityType.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        e.setDataEntity(dataEntity);
    }

    @Override
    public void beforeBindData(EventObject e) {
        ParamSetFormModel parammodel = getParamSettingModel().getFormModel();
        // The dynamic panel is appended to the container "contentpanelap" and the control index is
        // rebuilt so the new field keys can be resolved through the view.
        Container myFldPanel =(Container) getView().getControl("contentpanelap");
        FieldsetPanelAp dynamicPanel = createDynamicAp(parammodel.getControls());
        myFldPanel.getItems().add( dynamicPanel.buildRuntimeControl());
        getView().createControlIndex(myFldPanel.getItems());

        // Each runtime child is bound to this model and view; fields that support tips get the
        // tips of the control whose lower-cased number equals the field key.
        for (Control item : ((Container) dynamicPanel.buildRuntimeControl()).getItems()) {
            item.setModel(getModel());
            item.setView(getView());
            if (item instanceof TipsSupport) {
                parammodel.getControls().forEach(a->{
                    if(a.getNumberWithDefault().toLowerCase(Locale.ROOT).equals(item.getKey())){
                        ((TipsSupport) item).addTips(a.createTips());
                    }
                });
            }
        }
    }

    /**
     * 参数赋值
     */
    @Override
    protected void setParams() {
        // A null stored value leaves every field at its default.
        Object param = getParamSettingModel().getParamsWithDateType();
        if(param==null){
            return;
        }
        if (getParamSettingModel().getType().isSingleParam()) {
            // 参数单值赋值给所有控件
            getParamSettingModel().getFormModel().getControls().forEach(c -> {
                // Field keys are the lower-cased control numbers, matching the keys used by
                // createDynamicAp and the registered properties.
                getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT), param);
             });
        } else {
            // 参数字典赋值
            JSONObject param1 = (JSONObject) param;
            getParamSettingModel().getFormModel().getControls().forEach(c->{
                if(c.getType()== PsControlTypeEnum.BASEDATA.getIndex()|| c.getType()==PsControlTypeEnum.USER.getIndex()) {
                    if (param1.containsKey(c.getNumberWithDefault())){
                        getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT),param1.get(c.getNumberWithDefault()));
                    }
                } else if(c.getType()==PsControlTypeEnum.MULBASEDATA.getIndex()) {
                    if (param1.containsKey(c.getNumberWithDefault())) {
                        // Multi-select base data is stored as a JSON array and written to the
                        // field as a plain array of ids.
                        getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT), param1.getJSONArray(c.getNumberWithDefault()).toArray());
                    }
                } else if (c.getType()==PsControlTypeEnum.TIMERANGE.getIndex()) {
                    // Time ranges use two suffixed keys; a missing key writes null to that half.
                    getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT) + "_starttime",param1.get(c.getNumberWithDefault() + "_starttime"));
                    getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT) + "_endtime",param1.get(c.getNumberWithDefault() + "_endtime"));
                } else if (c.getType()==PsControlTypeEnum.DATERANGE.getIndex()) {
                    // Dates are stored as epoch milliseconds, so for example 0 becomes the Date at
                    // 1970-01-01T00:00:00Z; a missing or null value leaves the field untouched.
                    Long st = param1.getLong(c.getNumberWithDefault() + "_startdate");
                    if (st != null) {
                        getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT) + "_startdate", new Date(st));
                    }
                    Long et = param1.getLong(c.getNumberWithDefault() + "_enddate");
                    if (et != null) {
                        getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT) + "_enddate", new Date(et));
                    }
                } else if (c.getType()==PsControlTypeEnum.DATE.getIndex() || c.getType()==PsControlTypeEnum.DATETIME.getIndex()) {
                    Long et = param1.getLong(c.getNumberWithDefault());
                    if (et != null) {
                        getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT), new Date(et));
                    }
                }else{
                    // Any other type receives the raw stored value, or null when the key is
                    // absent.
                    getModel().setValue(c.getNumberWithDefault().toLowerCase(Locale.ROOT),param1.get(c.getNumberWithDefault()));
                }
            });
        }
    }

    /**
     * Builds a panel keyed "fieldsetpanelap" with one field per control; a radio group becomes a
     * group field followed by one radio field per combo item, keyed "<number>_radio_<value>" and
     * linked to the group field by its id.
     */
    private FieldsetPanelAp createDynamicAp(List<ParamSetControl> paramSetControls) {
        FieldsetPanelAp paramflexpanelap = new FieldsetPanelAp();
        paramflexpanelap.setKey("fieldsetpanelap");
        paramflexpanelap.setGrow(0);
        // getAndSet returns the current side and flips it, so styled fields alternate; for
        // controls A (text), B (radio group with items 1 and 2), C: A left, b_radio_1 right,
        // b_radio_2 left, C right, while the group field itself gets no style.
        AtomicBoolean left =  new AtomicBoolean(true);
        for (ParamSetControl paramSetControl : paramSetControls) {
            FieldAp fieldAp = PsControlFieldUtils.createFieldAp(paramSetControl);
            paramflexpanelap.getItems().add(fieldAp);

            if (paramSetControl.getType() == PsControlTypeEnum.RADIOGROUP.getIndex()){
                // The group field is not required and is marked as a group control, so input is
                // made through its radio children.
                fieldAp.getField().setMustInput(false);
                fieldAp.getField().setGroupControl(true);
                if (paramSetControl.getStyles() != null) {
                    ((List<Map>) paramSetControl.getStyles().getOrDefault("comboxItems", new ArrayList<>())).forEach( e-> {

                        ParamSetControl c = new ParamSetControl(PsControlTypeEnum.RADIO.getIndex());
                        c.setNumber(paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT)+"_radio_"+e.get("value"));
                        c.setName(LocaleString.fromMap((Map<String, String>) e.get("title")));
                        FieldAp ap = PsControlFieldUtils.createFieldAp(c);

                        ((RadioField) ap.getField()).setGroup(fieldAp.getField().getId());
                        ((RadioField) ap.getField()).setItems(e.get("value").toString());

                        paramflexpanelap.getItems().add(ap);
                        ap.setStyle(createControlStyle(left.getAndSet(!left.get())));
                    });
                }
            }else{
                fieldAp.setStyle(createControlStyle(left.getAndSet(!left.get())));
            }
        }
        return paramflexpanelap;
    }

    /**
     * Every field gets a 22px bottom margin; fields on the left side also get a 40px right margin,
     * the others 0px.
     */
    public Style createControlStyle(boolean left) {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("22px");
        margin.setRight(left?"40px":"0px");
        style.setMargin(margin);
        return style;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click acts only on btnok; events from btn_close reach it but do nothing there.
        this.addClickListeners("btn_close");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        ParamSetFormModel parammodel = getParamSettingModel().getFormModel();
        for (ParamSetControl paramSetControl : parammodel.getControls()) {
            // Returns at the first control whose lower-cased number matches and yields a non-null
            // editor; otherwise the control from the superclass stays in place.
            if (paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT).equals(e.getKey())) {
                FieldEdit fieldEdit = PsControlFieldUtils.createFieldEdit(paramSetControl,getView());
                if (fieldEdit!=null) {
                    e.setControl(fieldEdit);
                    return;
                }
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original type is cloned and its private "unmodifiable" flag in DynamicObjectType is
        // set to false through reflection so properties can be added, then set back to true before
        // the clone is installed; any failure is rethrown as a RuntimeException.
        MainEntityType clone = null;
        try {
            clone = (MainEntityType)e.getOriginalEntityType().clone();
            // 临时解除实体类型的只读限制，以注册动态属性
            Field unmodifiable = DynamicObjectType.class.getDeclaredField("unmodifiable");
            ReflectionUtils.makeAccessible(unmodifiable);
            ReflectionUtils.setField(unmodifiable, clone, false);
            registDynamicProps(clone);
            ReflectionUtils.setField(unmodifiable, clone, true);
            e.setNewEntityType(clone);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * One createFieldProp call per control adds that control's properties to the given type.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        ParamSetFormModel parammodel = getParamSettingModel().getFormModel();

        for (ParamSetControl paramSetControl : parammodel.getControls()) {
            PsControlFieldUtils.createFieldProp(paramSetControl,newMainType);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        // Only btnok is handled; values are collected in control order and the first control that
        // fails validation stops the save.
        if("btnok".equals(((Control)evt.getSource()).getKey())){
            ParamSettingModel paramSettingModel = getParamSettingModel();
            Map<String,Object> params = new HashMap<>();
            String showParams=null;
            DynamicObject dy = getModel().getDataEntity();
            StringJoiner opLog = new StringJoiner(";");
            for (ParamSetControl paramSetControl : paramSettingModel.getFormModel().getControls()) {
                if(!vaildate(paramSetControl)){
                    return;
                }
                //考虑到时间范围这种，要用字符串拼接
                if(paramSetControl.getType()== PsControlTypeEnum.TIMERANGE.getIndex()){
                    // Ranges store both halves under suffixed keys and log them as "start~end".
                    params.put(paramSetControl.getNumberWithDefault()+"_starttime", dy.get(paramSetControl.getNumberWithDefault()+"_starttime"));
                    params.put(paramSetControl.getNumberWithDefault()+"_endtime", dy.get(paramSetControl.getNumberWithDefault()+"_endtime"));
                    showParams = ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()+"_starttime"),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()+"_starttime"))+"~"+
                            ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()+"_endtime"),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()+"_endtime"));
                }else if(paramSetControl.getType()== PsControlTypeEnum.DATERANGE.getIndex()){
                    params.put(paramSetControl.getNumberWithDefault()+"_startdate", dy.get(paramSetControl.getNumberWithDefault()+"_startdate"));
                    params.put(paramSetControl.getNumberWithDefault()+"_enddate", dy.get(paramSetControl.getNumberWithDefault()+"_enddate"));
                    showParams= ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()+"_startdate"),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()+"_startdate"))+"~"+
                            ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()+"_enddate"),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()+"_enddate"));
                }else if(paramSetControl.getType() == PsControlTypeEnum.BASEDATA.getIndex() || paramSetControl.getType() == PsControlTypeEnum.USER.getIndex()){
                    // Base data and user controls store the "_id" property value while the log
                    // shows the formatted referenced object.
                    params.put(paramSetControl.getNumberWithDefault(), dy.get(paramSetControl.getNumberWithDefault()+"_id"));
                    showParams= ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()));
                }else if (paramSetControl.getType() == PsControlTypeEnum.MULBASEDATA.getIndex()) {
                    // Multi-select base data stores the list of "fbasedataid_id" values from each
                    // row of the control's collection.
                    params.put(paramSetControl.getNumberWithDefault(), dy.getDynamicObjectCollection(paramSetControl.getNumberWithDefault()).stream().map(e->e.get("fbasedataid_id")).collect(Collectors.toList()));
                    showParams= ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()));
                }else{
                    params.put(paramSetControl.getNumberWithDefault(), dy.get(paramSetControl.getNumberWithDefault()));
                    showParams= ParamSettingUtils.formatPropString(dy.get(paramSetControl.getNumberWithDefault()),dy.getDynamicObjectType().getProperty(paramSetControl.getNumberWithDefault()));
                }
                // Each control adds "name:value" and entries are joined with ";", for example
                // "Limit:10;Mode:A".
                opLog.add(paramSetControl.getNameWithDefault().getLocaleValue()+":"+ showParams);

            }
            // For a single-value parameter with more than one control, a notification is shown but
            // the save still runs with the value returned first by the map's iterator; with one
            // control that is its only value.
            if (paramSettingModel.getType().isSingleParam()){
                if(paramSettingModel.getFormModel().getControls().size()>1){
                    getView().showTipNotification(ResManager.loadKDString("多参数值无法转换数据类型", "CommonParamSetEditPlugin_1", "epm-epbs-formplugin", new Object[0]));
                }
                // Whether the value is shown is decided from the property of the first control.
                actionSaveParam(new PsResultModel(params.values().iterator().next(), ParamSettingUtils.isShow(getModel().getProperty(paramSettingModel.getFormModel().getControls().get(0).getNumberWithDefault())), Collections.singleton(opLog.toString())));
            }else{
                // Dictionary parameters save the whole map keyed by original-case control numbers.
                actionSaveParam(new PsResultModel(params, Collections.singleton(opLog.toString())));
            }
        }
    }

    /**
     * Controls are required only when their styles hold "mustInput" as true; null styles or a
     * missing key mean not required and the check passes.
     */
    private boolean vaildate(ParamSetControl paramSetControl) {
        boolean mustInput=false;
        if (paramSetControl.getStyles()!=null) {
            mustInput = (Boolean) paramSetControl.getStyles().getOrDefault("mustInput", Boolean.FALSE);
        }
        if(mustInput){
            if (paramSetControl.getType()==PsControlTypeEnum.TIMERANGE.getIndex()){
                // A range needs both halves non-null; a failing range returns false without any
                // notification.
                return getModel().getValue(paramSetControl.getNumberWithDefault()+"_starttime")!=null
                        && getModel().getValue(paramSetControl.getNumberWithDefault()+"_endtime")!=null;
            }else if (paramSetControl.getType()==PsControlTypeEnum.DATERANGE.getIndex()){
                return getModel().getValue(paramSetControl.getNumberWithDefault()+"_startdate")!=null
                        && getModel().getValue(paramSetControl.getNumberWithDefault()+"_enddate")!=null;
            }
            // Other values must be non-null with a non-empty string form, so an empty string fails
            // and the notification names the control.
            if(getModel().getValue(paramSetControl.getNumberWithDefault()) != null && StringUtils.isNotEmpty(getModel().getValue(paramSetControl.getNumberWithDefault()).toString())){
                return true;
            }else{
                getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "CommonParamSetEditPlugin_2", "epm-epbs-formplugin", new Object[0]),paramSetControl.getNameWithDefault().getLocaleValue()));
                return false;
            }

        }
        return true;
    }


}
