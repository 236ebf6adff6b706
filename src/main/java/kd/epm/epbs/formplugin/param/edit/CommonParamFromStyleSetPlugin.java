/*
 * Dialog that edits one parameter control definition, which arrives as JSON in the custom
 * parameter controlset. On open it loads the definition into the form and shows only the style
 * fields for the control's type. It also keeps a page-cache list of the prefilled field keys, and
 * propertyChanged adds each key the user edits. On OK only the listed fields are read back and
 * validated. They are packed into a new control of the same type and returned to the parent with
 * the fromsource parameter. The controltips field opens a help text dialog whose result
 * closedCallBack writes back.
 */
package kd.epm.epbs.formplugin.param.edit;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.tuple.Pair;

public class CommonParamFromStyleSetPlugin extends AbstractFormPlugin {

    /**
     * Page cache key holding the serialized list of lower-case field keys that were prefilled or
     * edited; the OK handler copies only these fields into the result.
     */
    private static final String CHANGE_FIELD_CACHE = "change_field_cache";
    /**
     * 从视图中获取数据
     */
    protected ParamSetControl getParamSetControl() {
        // The JSON is parsed again on every call, so each caller, including getPsControlType, gets
        // a fresh object; without the parameter an empty control is returned.
        if (StringUtils.isNotEmpty((CharSequence) getView().getFormShowParameter().getCustomParam("controlset"))) {

            return PsControlFieldUtils.castJson2Control((String)getView().getFormShowParameter().getCustomParam("controlset"));
        }
        return new ParamSetControl();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ParamSetControl paramSetControl = getParamSetControl();
        //数据录入更新到界面
        this.getModel().setValue("controlkey",paramSetControl.getNumberWithDefault());
        this.getModel().setValue("controlName",paramSetControl.getNameWithDefault());
        this.getModel().setValue("controltips",paramSetControl.getTips());
        List<String> changeFieldCache = getChangeFieldCache();
        // The cache keys are lower case to match form field keys, so "controlname" is recorded
        // even though the value is set on "controlName".
        if(StringUtils.isNotEmpty(paramSetControl.getNumber())){
            changeFieldCache.add("controlkey");
        }
        if(paramSetControl.getName()!=null){
            changeFieldCache.add("controlname");
        }
        if(paramSetControl.getTips()!=null){
            changeFieldCache.add("controltips");
        }
        if(paramSetControl.getStyles()!=null && !paramSetControl.getStyles().isEmpty()){
            // The comboxItems style holds a list of title/value maps, and each map becomes one row
            // of the combo entry. The other style keys are lower-cased with Locale.ENGLISH to find
            // the form field of the same name, so "maxLength" fills "maxlength".
            paramSetControl.getStyles().forEach((k,v)->{
                if(k.equals("comboxItems")){
                    ((List<Map<String, Object>>)v).forEach(a->{
                        int row = getModel().createNewEntryRow("comboxentryentity");
                        getModel().setValue("comboxtitle",a.get("title"),row);
                        getModel().setValue("comboxvalue",a.get("value"),row);
                    });
                    changeFieldCache.add("comboxadvconap");
                }else{
                    getModel().setValue(k.toLowerCase(Locale.ENGLISH),v);
                    changeFieldCache.add(k.toLowerCase(Locale.ENGLISH));
                }
            });
        }
        // The cache is written only when something was recorded; otherwise getChangeFieldCache
        // later starts from an empty list.
        if(!changeFieldCache.isEmpty()){
            this.getPageCache().put(CHANGE_FIELD_CACHE,ObjectSerialUtil.toByteSerialized(changeFieldCache));
        }

        // 隐藏不需要的字段
        List<String> controlkeys = Lists.newArrayList("password","minlength","maxlength","datascope","scale","precision","comboxadvconap","baseentityid","zeroshow");
        // Hides every style field first, then shows only those needed by this type. For a TEXT
        // control that is minlength, maxlength and password.
        getView().setVisible(false, controlkeys.toArray(new String[0]));

        getView().setVisible(true,getControlStyleKey().stream().map(a->a.toLowerCase(Locale.ENGLISH)).toArray(String[]::new));
    }

    /**
     * 获取当前控件类型需要的属性
     */
    public List<String> getControlStyleKey(){
        // Returns the style keys in camel case; the same strings serve as map keys in the saved
        // styles and, lower-cased, as form field keys. A new list is built on each call, and click
        // relies on this when it appends further keys.
        List<String> list = new ArrayList<>(10);
        PsControlTypeEnum psControlType = getPsControlType();
        if(TextField.class.isAssignableFrom(psControlType.getClazz())){
            list.add("minLength");
            list.add("maxLength");
            // Every text-like type gets length limits, but only plain TEXT gets the password
            // option.
            if(psControlType == PsControlTypeEnum.TEXT){
                list.add("password");
            }
        } else if (DecimalField.class.isAssignableFrom(psControlType.getClazz())) {
            list.add("dataScope");
            list.add("zeroShow");
            // Every decimal-like type gets a data range and zero display, but only DECIMAL gets
            // scale and precision.
            if(psControlType == PsControlTypeEnum.DECIMAL) {
                list.add("scale");
                list.add("precision");
            }
        } else if (ComboField.class.isAssignableFrom(psControlType.getClazz())) {
            list.add("comboxadvconap");
        } else if (psControlType == PsControlTypeEnum.BASEDATA || psControlType == PsControlTypeEnum.MULBASEDATA) {
            list.add("baseEntityId");
        }
        return list;
    }

    private PsControlTypeEnum getPsControlType() {
        // The type always comes from the incoming definition, so the dialog cannot change a
        // control's type.
        return PsControlTypeEnum.getEnumByIndex(getParamSetControl().getType());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on controltips lets a click on that field open the help text editor.
        addClickListeners("btnok","btncancel","controltips");
    }

    /**
     * Returns a deserialized copy, so changes to it persist only when the caller puts the list
     * back into the page cache.
     */
    private List<String> getChangeFieldCache(){
        String fieldcache=this.getPageCache().get(CHANGE_FIELD_CACHE);
        if(StringUtils.isNotEmpty(fieldcache)){
            return (List<String>)ObjectSerialUtil.deSerializedBytes(fieldcache);
        }
        return new ArrayList<>();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is considered.
        ChangeData changeSet[] = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        // This compares references, so it returns early only when both values are the same object,
        // for example both null.
        if(newValue == oldValue){
           //只要新值旧值相等，就不需要更新
            return;
        }

        List<String> changeFieldCache = getChangeFieldCache();
        String key = e.getProperty().getName();

        // A key is recorded and the model marked as changed only the first time that field is
        // edited.
        if(!changeFieldCache.contains(key)){
            // Edits to combo rows are recorded as comboxadvconap, so OK rebuilds the whole item
            // list from the entry.
            if(key.equals("comboxtitle") || key.equals("comboxvalue")){
                key="comboxadvconap";
            }
            this.getModel().setDataChanged(true);
            changeFieldCache.add(key);
            this.getPageCache().put(CHANGE_FIELD_CACHE,ObjectSerialUtil.toByteSerialized(changeFieldCache));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)){
            ParamSetControl paramSetControl=new ParamSetControl(getPsControlType().getIndex());
            List<String> controlStyleKeys = getControlStyleKey();
            List<String> changeFieldCache = getChangeFieldCache();
            // Adds the common fields to the type-specific style keys; all of them pass through the
            // same changed-field check below.
            controlStyleKeys.add("controlKey");
            controlStyleKeys.add("controlName");
            controlStyleKeys.add("controltips");
            controlStyleKeys.add("mustInput");
            Map<String, Object> map = new HashMap<>(16);
            //开始取值
            for (String controlStyleKey : controlStyleKeys) {
                //取得变更过的字段
                if(changeFieldCache.contains(controlStyleKey.toLowerCase(Locale.ENGLISH))){
                    if(controlStyleKey.equals("comboxadvconap")){
                           DynamicObjectCollection comboxentryentity = this.getModel().getEntryEntity("comboxentryentity");
                           List<Map<String,Object>> comboxList = new ArrayList<>(16);
                           for(DynamicObject e :comboxentryentity){
                               // XOR rejects a row where exactly one of title and value is filled.
                               // A row where both are empty is skipped, and a filled value must
                               // pass NumberRuleUtils.checkNumber.
                               if(ObjectUtils.isEmpty(e.get("comboxtitle"))^ObjectUtils.isEmpty(e.get("comboxvalue"))){
                                   this.getView().showTipNotification(String.format(ResManager.loadKDString("请维护完整第%s行数据。","CommonParamFromStyleSetPlugin_1","epm-epbs-formplugin"),e.getString("seq")));
                                   return;
                               }
                               if(ObjectUtils.isEmpty(e.get("comboxtitle")) && ObjectUtils.isEmpty(e.get("comboxvalue"))){
                                  continue;
                               }
                               else{
                                   if(!NumberRuleUtils.checkNumber(e.getString("comboxvalue"))){
                                       this.getView().showTipNotification(String.format(ResManager.loadKDString("请维护完整第%s行值不符合要求。","CommonParamFromStyleSetPlugin_2","epm-epbs-formplugin"),e.getString("seq")));
                                       return;
                                   }
                                   Map<String, Object> item = new HashMap<>();
                                   item.put("title",e.get("comboxtitle"));
                                   item.put("value",e.get("comboxvalue"));
                                   comboxList.add(item);
                               }
                           }
                           map.put("comboxItems",comboxList);
                    }else{
                        // Reads the lower-case field but stores the value under the camel-case
                        // key; null values are left out of the map.
                        Object val = getModel().getValue(controlStyleKey.toLowerCase(Locale.ENGLISH));
                        if(val!=null){
                            map.put(controlStyleKey,val);
                        }
                    }
                }
            }
            // Removing the common fields from the map leaves only style entries in it. The number
            // check uses getNumberWithDefault, so an unedited key is still checked.
            paramSetControl.setNumber((String) map.remove("controlKey"));
            if (!NumberRuleUtils.checkNumber(paramSetControl.getNumberWithDefault())) {
                this.getView().showTipNotification(ResManager.loadKDString("控件编码不合符要求，请重新设置。","CommonParamFromStyleSetPlugin_3","epm-epbs-formplugin"));
                return;
            }
            // The name is set only when controlName was changed. If it is present but empty, or
            // empty in the current locale, the save is rejected.
            paramSetControl.setName(map.containsKey("controlName")?LocaleString.fromMap((Map<String, String>) map.remove("controlName")):null);
            if(paramSetControl.getName()!=null && (paramSetControl.getName().isEmpty() || StringUtils.isEmpty(paramSetControl.getName().getLocaleValue()))){
                this.getView().showTipNotification(ResManager.loadKDString("控件名称不能为空。","CommonParamFromStyleSetPlugin_4","epm-epbs-formplugin"));
                return;
            }
            paramSetControl.setTips((String) map.remove("controltips"));
            // 增加数据验证检查
            if(!validateData(map,controlStyleKeys)){
                return;
            }
            // Styles are set only when at least one style entry remains.
            if(!map.isEmpty()){
                paramSetControl.setStyles(map);
            }
           // Returning fromsource with the control lets the parent tell which request this result
           // answers.
           this.getView().returnDataToParent(Pair.of(getView().getFormShowParameter().getCustomParam("fromsource"),paramSetControl));
            //关闭弹窗
           this.getView().close();
        }
        //点击弹出帮助说明
        else if("controltips".equals(key)){
            Object value= this.getModel().getValue("controltips");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.setFormId("epbs_paramset_helptext");
            // Passes the current tips so the help editor opens with the existing text; its result
            // comes back in closedCallBack under tipsAction.
            formShowParameter.setCustomParam("value",value);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"tipsAction"));
            this.getView().showForm(formShowParameter);
        }


    }

    private boolean validatenumber(Map<String, Object> map, String minkey, Integer minvalue, String maxKey, Integer defaultvalue) {
        // The overload accepts any pair that passes the range checks.
        return validatenumber(map, minkey, minvalue, maxKey, defaultvalue, (max, min) -> true);
    }

    private boolean validatenumber(Map<String, Object> map, String minkey, Integer minvalue, String maxKey, Integer defaultvalue, BiFunction<Integer,Integer,Boolean> biFunction) {
        // If neither key is present, there is nothing to check and the limits stay unset.
        if (!map.containsKey(minkey) && !map.containsKey(maxKey)) {
            return true;
        }
        // A missing limit falls back to its default. For example, minLength 5 with no maxLength is
        // checked as 5 to 50 and passes, while minLength 60 gives 50 < 60 and fails.
        Integer maxlength = (Integer) map.get(maxKey);
        maxlength = maxlength == null ? defaultvalue : maxlength;
        Integer minlength = (Integer) map.get(minkey);
        minlength = minlength == null ? minvalue : minlength;
        if (maxlength < minlength) {
            return false;
        }
        // A limit equal to 0 or to its default is removed from the map before the extra check
        // runs, so the stored styles keep only non-default limits.
        if (maxlength == 0 || maxlength.equals(defaultvalue)) {
            map.remove(maxKey);//移除最大长度
        }
        if (minlength == 0 || minlength.equals(minvalue)) {
            map.remove(minkey);//移除最小长度
        }
        return biFunction.apply(maxlength,minlength);
    }


    private boolean validateData(Map<String, Object> map, List<String> controlStyleKeys) {


        if (!validatenumber(map, "minLength", 0, "maxLength", 50)) {
            getView().showTipNotification(ResManager.loadKDString("最大长度和最小长度不符合要求","CommonParamFromStyleSetPlugin_5","epm-epbs-formplugin"));
            return false;
        }

        // The range is trimmed and must be longer than three characters, wrapped in matching [] or
        // (), with an inner part of an optional minus, digits, a comma and optional digits. So
        // "[0,100]" and "(-5,)" pass, while "[0,100)" and "[a,1]" fail.
        if (map.containsKey("dataScope") && StringUtils.isNotEmpty((String) map.get("dataScope"))) {
            String  dataScope = ((String) map.get("dataScope")).trim();
            if (dataScope.length() <= 3) {
                getView().showTipNotification(ResManager.loadKDString("数值范围不满足格式要求。","CommonParamFromStyleSetPlugin_6","epm-epbs-formplugin"));
                return false;
            } else {
                if ((dataScope.startsWith("[") && dataScope.endsWith("]")) || (dataScope.startsWith("(") && dataScope.endsWith(")"))) {
                    if (!dataScope.substring(1, dataScope.length() - 1).matches("-{0,1}\\d+,\\d*")) {
                        getView().showTipNotification(ResManager.loadKDString("数值范围不满足格式要求。","CommonParamFromStyleSetPlugin_6","epm-epbs-formplugin"));
                        return false;
                    }
                } else{
                    getView().showTipNotification(ResManager.loadKDString("数值范围不满足格式要求。","CommonParamFromStyleSetPlugin_6","epm-epbs-formplugin"));
                    return false;
                }

            }

        }
        // For base data types the entity id must have been prefilled or edited, because only
        // recorded fields reach the map. Creating an empty object of that entity proves it can be
        // used, and any exception rejects it.
        if (controlStyleKeys.contains("baseEntityId")) {
            if (!map.containsKey("baseEntityId") || StringUtils.isEmpty((CharSequence) map.get("baseEntityId"))) {
                getView().showTipNotification( ResManager.loadKDString("基础资料不能为空。","CommonParamFromStyleSetPlugin_7","epm-epbs-formplugin"));
                return false;
            } else {
                try {
                    BusinessDataServiceHelper.newDynamicObject((String) map.get("baseEntityId"));
                } catch (Exception e) {
                    getView().showTipNotification( ResManager.loadKDString("基础资料不可用。","CommonParamFromStyleSetPlugin_8","epm-epbs-formplugin"));

                    return false;
                }
            }
        }
        // Scale and precision share the min/max check, with defaults 10 and 23, and precision must
        // exceed scale by at least 2. For example, precision 12 with scale 11 gives a difference
        // of 1 and fails.
        if (!validatenumber(map, "scale", 10, "precision", 23, (max,min)->{
            if(max-min<2){
                return false;
            }
            return true;
        })) {
            getView().showTipNotification(ResManager.loadKDString("整体精度和小数精度不符合要求","CommonParamFromStyleSetPlugin_9","epm-epbs-formplugin"));
            return false;
        }
        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("tipsAction".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                // The help dialog returns a map; its "value" entry is serialized to a JSON string
                // before being stored in the tips field.
                Map<String,Object> returnData = (Map<String, Object>)e.getReturnData();
                String s = PsControlFieldUtils.toJsonString(returnData.get("value"));
                this.getView().getModel().setValue("controltips", s);
            }
        }

    }
}
