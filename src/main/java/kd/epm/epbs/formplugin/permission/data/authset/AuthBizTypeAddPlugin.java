/*
 * Narrows the "type" combo to a subset of its configured items based on the "biztype" value, and
 * fills the "appnum" combo through AppUtils. The combo is rebuilt after data binding and again
 * when "biztype" changes, which also resets "number" and "name". Choosing "0" sets a fixed number
 * and name. Other values clear both, but only while the form is adding a new record. getEntityType
 * hands the model a clone of the original main entity type instead of the original.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.AppUtils;

/**
 * 新增对象权限集插件
 */
public class AuthBizTypeAddPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData();
    }

    public void initData() {
        // 初始化数据
        initCombox();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The clone becomes the entity type for this form; CloneNotSupportedException is
            // rethrown unchecked because this override cannot declare it.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void initCombox() {
        // Example: biztype "0" keeps the items valued 1, 3 and 4; any other value, including null,
        // keeps 1, 2 and 3.
        List<String> list =
                "0".equals(getModel().getValue("biztype")) ? Arrays.asList("1", "3", "4") : Arrays.asList("1", "2", "3");
        ComboEdit comboEdit = getView().getControl("type");
        List<ComboItem> comboItems = Lists.newArrayList();
        ComboProp prop = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> oldComboItems = prop.getComboItems();
        // Walks the property's configured items in order, copying name, value and visibility of
        // the kept ones; items whose value is not in the list are dropped from the control.
        for (ValueMapItem m : oldComboItems) {
            if (list.contains(m.getValue())) {
                comboItems.add(new ComboItem(null, m.getName(), m.getValue(), m.isItemVisible()));
            }
        }
        comboEdit.setComboItems(comboItems);

        ComboEdit field = getView().getControl("appnum");
        // 如果不控制业务类型，则应用编码可选所有的
        AppUtils.buildComboItems(field, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("biztype".equals(e.getProperty().getName())) {
            // Only the first change-set row is read.
            if ("0".equals(e.getChangeSet()[0].getNewValue())) {
                getModel().setValue("number", "dim");
                getModel().setValue("name", ResManager.loadKDString("维度", "AuthBizTypeAddPlugin_1", "epm-epbs-formplugin", new Object[0]));
                initCombox();
            } else {
                // In any other status a non-"0" biztype leaves number, name and the type combo
                // untouched.
                if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                    // 仅新增状态修改，清空当前的编码名称
                    getModel().setValue("number", null);
                    getModel().setValue("name", null);
                    initCombox();
                }
            }

        }
    }
}
