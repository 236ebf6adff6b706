/*
 * Backs a dialog that lets the user pick one authorization-setting tab for the selected tree node.
 * afterCreateNewData deserializes the AuthBizBean list passed in by the caller, reduces it through
 * DataRoleUtils.processAuthBizBean for the given tree model id, fills the combo with one item per
 * TabManagerBean and preselects the first item. The bean list is also cached under COMBO_MAP. OK
 * returns the selected combo value, a group id string, to the parent.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
    * 描述:
     *弹窗展示
    **/
public class DataRoleAddTabPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key under which the serialized TabManagerBean list is stored.
     */
    public static final String COMBO_MAP = "comboMap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] {"btnok"});
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // String.valueOf turns a null selection into the text "null", so the parent receives
        // "null" when the combo is empty.
        String value=String.valueOf(this.getModel().getValue("combofield"));
        Object source = evt.getSource();
        if(source instanceof Control){
            if("btnok".equals(((Control) source).getKey()))
            {
               this.getView().returnDataToParent(value);
               this.getView().close();
            }
            // Closes without returning data, so the parent's callback gets no return data.
            if("btncancel".equals(((Control) source).getKey()))
            {
                this.getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        //1.编辑的回显
        super.afterCreateNewData(e);
        String authBizBeans = (String)this.getView().getFormShowParameter().getCustomParam("authBizBeans");
        // The cast unboxes to long, so the caller must supply leftTreeBizModelId; a missing value
        // throws NullPointerException here.
        long selectModelId = (long)this.getView().getFormShowParameter().getCustomParam("leftTreeBizModelId");
        List<AuthBizBean> authBizBeanList = (List<AuthBizBean>)ObjectSerialUtil.deSerializedBytes(authBizBeans);
        List<TabManagerBean> tabManagerBeans = DataRoleUtils.processAuthBizBean(authBizBeanList,selectModelId);
        ComboEdit comboEdit = this.getControl("combofield");
        List<ComboItem> comboItems = new ArrayList<>();
        tabManagerBeans.forEach(tabManagerBean ->{
            // Label comes from the bean name and value from its group id, so groupId 12 becomes
            // item value "12".
            comboItems.add(new ComboItem(new LocaleString(tabManagerBean.getName()),String.valueOf(tabManagerBean.getGroupId())));
        });
        comboEdit.setComboItems(comboItems);
        // With no tab types the error is shown and no default selection is set.
        if(comboItems.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("当前未查询到授权设置类型，请先到数据角色列表界面添加授权设置。",
                    "DataRoleAddTabPlugin_1", "epm-epbs-formplugin", new Object[0]));

        }else {
            this.getModel().setValue("combofield",comboItems.get(0).getValue());
        }
        // Cached even when the list is empty.
        this.getPageCache().put(COMBO_MAP, ObjectSerialUtil.toByteSerialized(tabManagerBeans));
    }
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form gets a cloned entity type, so any change made to this form's type acts on
            // the copy, not the original object.
            MainEntityType etp = (MainEntityType)e.getOriginalEntityType().clone();
            e.setNewEntityType(etp);
        } catch (CloneNotSupportedException ex) {
            // The checked clone exception is rethrown unchecked, which aborts form setup.
            throw new RuntimeException(ex);
        }
    }
}
