/*
 * Fills a read-only preview of a main data model when the form opens: the model id passed in by
 * the caller picks one data model record, whose header fields are copied onto this form, and whose
 * preset field definitions fill the "fields" grid one row each. A custom "enable_edit" flag
 * decides whether the grid's add and delete row buttons are shown. All work happens in
 * beforeBindData, so the values are in place before the page first renders.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;

/**
 * 预览主模型数据结构
 */
public class DatamodelMainTableFromPlugin extends AbstractBaseListPlugin {

    /**
     *
     *  初始化事件
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {

        // Without show parameters nothing is loaded or toggled, and the form keeps its default
        // values and button visibility.
        if (null != this.getView().getFormShowParameter()) {
            // The model id arrives as a custom parameter under the same key as the table enum's id
            // field.
            long model = D.l(this.getView().getFormShowParameter().getCustomParam(EpdmDatamodelTableEnum.id.s()));

            // The two entry buttons are shown only when the caller passes an "enable_edit" value
            // that turns this flag true; otherwise both are hidden.
            boolean enableEdit = D.x(this.getView().getFormShowParameter().getCustomParam("enable_edit"));
            getView().setVisible(enableEdit, "newentry");
            getView().setVisible(enableEdit, "deleteentry");

            // Only a positive id loads data; a missing or zero id leaves the header and grid
            // empty.
            if (model > 0) {
                //赋值
                DynamicObject mDm = BusinessDataServiceHelper.loadSingle(model,
                        EpdmDatamodelEnum.getFormId());
                // Six header values are copied field by field from the loaded data model into the
                // matching fields of this form.
                getModel().setValue(EpdmDatamodelTableEnum.name.s(),mDm.get(EpdmDatamodelEnum.name.s()));
                getModel().setValue(EpdmDatamodelTableEnum.number.s(),mDm.get(EpdmDatamodelEnum.number.s()));
                getModel().setValue(EpdmDatamodelTableEnum.table.s(),mDm.get(EpdmDatamodelEnum.table.s()));
                getModel().setValue(EpdmDatamodelTableEnum.catalog.s(),mDm.get(EpdmDatamodelEnum.catalog.s()));
                getModel().setValue(EpdmDatamodelTableEnum.biz.s(),mDm.get(EpdmDatamodelEnum.biz.s()));
                getModel().setValue(EpdmDatamodelTableEnum.remark.s(),mDm.get(EpdmDatamodelEnum.remark.s()));

                // 加载主模型字段
                QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(),
                        "=", model);
                // Preset rows whose mainmodel equals the model id are read as plain query rows, so
                // the grid holds copies and nothing here is saved back.
                DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                        EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
                DynamicObjectCollection entries = this.getModel().getEntryEntity(EpdmDatamodelTableEnum.fields.s());
                // Clearing first means that binding again never leaves earlier rows or duplicates
                // in the grid.
                entries.clear();
                // Each preset row becomes one grid row; five preset properties are mapped onto
                // grid columns whose names differ from the preset names, such as content into
                // "label".
                for (DynamicObject dy : fields) {
                    DynamicObject sub = entries.addNew();
                    sub.set("field", dy.get(EpdmDmPresetEnum.field.s()));
                    sub.set("data_type", dy.get(EpdmDmPresetEnum.datatype.s()));
                    sub.set("label", dy.get(EpdmDmPresetEnum.content.s()));
                    sub.set("is_required", dy.get(EpdmDmPresetEnum.required.s()));
                    sub.set("is_primary_key", dy.get(EpdmDmPresetEnum.isprimary.s()));
                }
            }
        }
    }



}
