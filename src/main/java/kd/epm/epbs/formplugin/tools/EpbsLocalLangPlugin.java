/*
 * Diagnostic form that shows how multilingual text comes back in different forms through confirm
 * boxes and tip notifications. Some buttons read the mulilangtextfield value as a plain String or
 * as an OrmLocaleValue. Other buttons read the name of the dimension-type record numbered "Entity"
 * through get, getLocaleString, JSON serialization or the current Lang. The last two buttons
 * compare the first default dimension name from the enum helper with the static list built in this
 * class.
 */
package kd.epm.epbs.formplugin.tools;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;

public class EpbsLocalLangPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("buttonap","buttonap1","buttonap11","buttonap111","buttonap2","buttonap3","buttonap1111","buttonap4","buttonap5");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read once per click, before the button is known, and only the first three buttons use
        // it.
        Object mulilangtextfield = this.getModel().getValue("mulilangtextfield");
        if("buttonap".equals(key)){
            // The String cast is wrapped so that a value returned as another type shows the
            // exception text instead of failing the click.
            try{
                getView().showConfirm((String)mulilangtextfield,MessageBoxOptions.OKCancel);
            }catch(Exception e){
                getView().showConfirm("not support String====> error:"+e,MessageBoxOptions.OKCancel);
            }
        }

        if("buttonap1".equals(key)){
            getView().showConfirm(((OrmLocaleValue)mulilangtextfield).getLocaleValue(),MessageBoxOptions.OKCancel);
        }

        if("buttonap11".equals(key)){
            getView().showConfirm(((OrmLocaleValue)mulilangtextfield).getDefaultItem(),MessageBoxOptions.OKCancel);
        }

        // Loaded on every click, including clicks already handled by the buttons above, because it
        // runs before the button checks that use it; the filter matches the record whose number is
        // "Entity".
        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle("epbs_dimtype","id,number,status,name",new QFilter("number","=","Entity").toArray());

        if("buttonap111".equals(key)){
            try{
                getView().showConfirm((String)copyFrom.get("name"),MessageBoxOptions.OKCancel);
            }catch(Exception e){
                getView().showConfirm("buttonap111===>error",MessageBoxOptions.OKCancel);
            }
        }

        if("buttonap2".equals(key)){
            getView().showConfirm(SerializationUtils.toJsonString(copyFrom.get("name")),MessageBoxOptions.OKCancel);
        }

        if("buttonap3".equals(key)){
            // Each read sits in its own try block, so one failing variant still lets the following
            // notifications appear.
            try{
                getView().showTipNotification("String====>"+copyFrom.get("name"));
            }catch (Exception e){
                getView().showTipNotification("String====>error"+e);
            }

            try{
                getView().showTipNotification("getLocaleValue====>"+copyFrom.getLocaleString("name").getLocaleValue());
            }catch (Exception e){
                getView().showTipNotification("getLocaleValue====>error"+e);
            }

            try{
                getView().showTipNotification("DefaultItem====>"+copyFrom.getLocaleString("name").getDefaultItem());
            }catch (Exception e){
                getView().showTipNotification("DefaultItem====>error"+e);
            }

            try{
                // Picks the name entry for the current session language, using Lang's string form
                // as the item key.
                getView().showTipNotification("Lang====>"+copyFrom.getLocaleString("name").getItem(Lang.get().toString()));
            }catch (Exception e){
                getView().showTipNotification("Lang====>error"+e);
            }
        }

        if("buttonap1111".equals(key)){
            getView().showConfirm(Lang.get().toString(),MessageBoxOptions.OKCancel);
        }

        if("buttonap4".equals(key)){
            getView().showConfirm(DefaultDimensionEnum.getDefaultDimainDimNameList().get(0),MessageBoxOptions.OKCancel);
        }

        if("buttonap5".equals(key)){
            getView().showConfirm(EpbsLocalLangPlugin.defaultDimainDimNameList.get(0),MessageBoxOptions.OKCancel);
        }
    }

    /**
     * Static list fixed at class load with the Entity, Year and Period type names in that order;
     * buttonap5 shows its first entry next to buttonap4's value from the enum helper.
     */
    public static final List<String> defaultDimainDimNameList = Arrays.asList(DefaultDimensionEnum.Entity.getTypeName(),
            DefaultDimensionEnum.Year.getTypeName(),DefaultDimensionEnum.Period.getTypeName());

}
