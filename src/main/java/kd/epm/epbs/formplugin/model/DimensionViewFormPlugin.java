/*
 * Provides the form for a dimension view. On a new record it fills fields from the custom
 * parameters passed by the opener. In group mode it marks the record as a group and, when a
 * non-zero bizModelId is given, sets private scope. Otherwise it copies the business model and
 * type from the parent view passed in. Changing the parent later copies those two fields again,
 * and the parent lookup is limited to views of the same dimension. On close, a saved id is handed
 * back to the opener.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.IDUtils;

/**
 * description: 维度视图
 *
 */
public class DimensionViewFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IMetaDataEntity {

    /**
     * Registers this plugin on the "parent" field so that beforeF7Select can restrict that lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parent = getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }


    /**
     * Prefilling happens only in ADDNEW status. The data-changed flag is reset in every status, so
     * values set here are not treated as user edits.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
            Object isGroup = formShowParameter.getCustomParam("isGroup");

            // Objects.equals matches only a Boolean true here; any other value, including a
            // missing parameter, takes the parent branch.
            if (Objects.equals(isGroup, true)) {
                getModel().setValue("isgroup", true);

                Object bizModelId = getView().getFormShowParameter().getCustomParam("bizModelId");
                if (bizModelId != null && !Objects.equals(bizModelId, 0)) {
                    getModel().setValue("bizmodel", bizModelId);
                    getModel().setValue("type", ViewScopeEnum.PRIVATE.getValue());
                }
            } else {
                //父级
                Object parent = formShowParameter.getCustomParam("parent");
                if (parent != null) {
                    // The parent view is loaded from cache under the entity name that
                    // getMetaDataEntity resolves for "epbs_struct_view". Its business model and
                    // type are copied, so the new view inherits the parent's scope.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parent, getMetaDataEntity(getView(), "epbs_struct_view"));
                    getModel().setValue("parent", dynamicObject);
                    getModel().setValue("bizmodel", dynamicObject.get("bizmodel"));
                    getModel().setValue("type", dynamicObject.getString("type"));
                }
            }

            // Dimension and model come from the custom parameters in both branches, whether or not
            // the view is a group.
            getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
            getModel().setValue("model", formShowParameter.getCustomParam("model"));
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Reacts only to the "parent" field and reads the first change entry. Clearing the parent
     * leaves bizmodel and type as they were.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];

        if ("parent".equals(name)) {

            DynamicObject parent = (DynamicObject) changeData.getNewValue();
            if (parent != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), getMetaDataEntity(this.getView(), "epbs_struct_view"));
                getModel().setValue("bizmodel", dynamicObject.get("bizmodel"));
                getModel().setValue("type", dynamicObject.getString("type"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("parent".equals(fieldKey)) {
            //参数1： 同一个维度下
            QFilter qFilter = new QFilter("dimension", "=", getModel().getValue("dimension_id"));
            //视图类型的过滤 + 业务模型
            Long bizModelId = (Long) getModel().getValue("bizmodel_id");
            // When a business model is set, a condition of type "1" or the same business model is
            // built and passed to qFilter.and. For example, a bizmodel of 100 allows type "1"
            // views or views of model 100.
            if (IDUtils.isNotNull(bizModelId)) {
                qFilter.and(new QFilter("type", "=", "1").or("bizmodel", "=", bizModelId));
            }
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }

    }

    /**
     * 关闭界面时，若已保存，则将id返回给父页面
     *
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // The id is read as a Long and returned only when IDUtils.isNotNull accepts it. The opener
        // receives this single id, not a list.
        Long id = (Long) getModel().getValue("id");

        if (IDUtils.isNotNull(id)) {
            getView().returnDataToParent(getModel().getValue("id"));
        }

    }
}
