/*
 * Backs a dialog that adds year members under a parent member of a view. On creation it fills a
 * fiscal-year dropdown, defaults it to the current year, loads the parent from the parent
 * parameter and forces single mode unless that parent is standard or at level 1. When the
 * "donothing" operation does not fail, it checks the custom parameters. It then builds either a
 * run of consecutive standard year members or one member from the form fields, saves them through
 * the "save" operation and reports the outcome.
 */
package kd.epm.epbs.formplugin.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 新增年层级成员
 */
public class YearMemberAddFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ComboEdit comboEdit = this.getControl("startfy");
        List<ComboItem> items = new ArrayList<>(30);
        LocalDate now = LocalDate.now();

        int year = now.getYear();
        // For current year Y the items run from Y-20 to Y+10 inclusive, 31 entries, each labelled
        // with the localized year text and valued by the year string.
        for (int i = year - 20; i <= year + 10; i++) {
            String yearStr = String.valueOf(i);
            items.add(
                    new ComboItem(
                            new LocaleString(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "%s年", "YearMemberAddFormPlugin_1", "epm-epbs-formplugin"), yearStr)), yearStr));
        }
        comboEdit.setComboItems(items);

        // 默认今年
        this.getModel().setValue("startfy", now.getYear());

        // 获取上个页面传递的数据
        Object parentId = this.getView().getFormShowParameter().getCustomParam("parent");
        // 设置
        this.getModel().setValue("parent", parentId);
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        // A standard parent or a level-1 parent keeps both modes open, and any other parent is
        // locked to single mode "2". The parent parameter must resolve to a record, because a null
        // parent makes getBoolean throw.
        if (parent.getBoolean("isstandard") || parent.getInt("level")==1) {
            return;
        }
        // 锁
        this.getModel().setValue("type", "2");
        this.getView().setEnable(false, "type");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Continues only for the "donothing" key; a null result counts as success, and only an
        // explicit failure stops here.
        if (!"donothing".equals(afterDoOperationEventArgs.getOperateKey())
                || (opResult != null && !opResult.isSuccess())) {
            return;
        }

        String type = (String) this.getModel().getValue("type");
        // 参数
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        Object dimensionId = this.getView().getFormShowParameter().getCustomParam("dimensionId");
        Object viewId = this.getView().getFormShowParameter().getCustomParam("viewId");
        Object parentId = this.getView().getFormShowParameter().getCustomParam("parent");

        // Every parameter must be present and non-zero before anything is built, and otherwise
        // only a tip is shown.
        if (modelId == null || dimensionId == null || viewId == null || parentId == null
                || Objects.equals(modelId, 0) || Objects.equals(dimensionId, 0) || Objects.equals(viewId, 0)
                || Objects.equals(parentId, 0)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "参数不正确。", "YearMemberAddFormPlugin_2", "epm-epbs-formplugin"));
            return;
        }

        // model 元数据信息
        EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long) modelId);
        // 获取维度及其元数据信息
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId((Long) dimensionId);
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingleFromCache(
                viewId, modelCache.getMetaDataEntity("epbs_struct_view"));
        DynamicObject parentDy = BusinessDataServiceHelper.loadSingleFromCache(
                parentId, dimTypeBean.getMemberTreemodel());


        List<DynamicObject> saves = new ArrayList<>(10);

        // 1 是批量，2 是单个
        if ("1".equals(type)) {
            // 批量添加
            int year = Integer.parseInt(
                    (String) this.getModel().getValue("startfy"));
            int presetyear = (int) this.getModel().getValue("presetyear");

            // Example: startfy Y and presetyear 3 create Y, Y+1 and Y+2. A presetyear of 0 creates
            // none.
            for (int i = year; i < year + presetyear; i++) {
                DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject(dimTypeBean.getMemberTreemodel());
                // Number and display number are the year itself, and the name is its localized
                // year text.
                dynamicObject.set("number", i);
                dynamicObject.set("name", String.format(ResManager.loadKDString(
                        "%s年", "YearMemberAddFormPlugin_1", "epm-epbs-formplugin"), i));
                dynamicObject.set("shownumber", i);

                // 设置固定值
                dynamicObject.set("model", viewDy.getDynamicObject("model"));
                dynamicObject.set("dimension", viewDy.getDynamicObject("dimension"));
                dynamicObject.set("view", viewDy);
                dynamicObject.set("parent", parentDy);
                // Batch members always use the SKIP aggregation and are marked standard, which
                // keeps batch mode open when one of them later serves as the parent.
                dynamicObject.set("aggoprt", AggoprtEnum.SKIP.getValue());
                dynamicObject.set("isstandard",true);

                saves.add(dynamicObject);
            }
        } else if ("2".equals(type)) {
            DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject(dimTypeBean.getMemberTreemodel());
            dynamicObject.set("number", this.getModel().getValue("number"));
            dynamicObject.set("name", this.getModel().getValue("name"));
            dynamicObject.set("shownumber", this.getModel().getValue("shownumber"));

            // 设置固定值
            dynamicObject.set("model", viewDy.getDynamicObject("model"));
            dynamicObject.set("dimension", viewDy.getDynamicObject("dimension"));
            dynamicObject.set("view", viewDy);
            dynamicObject.set("parent", parentDy);
            dynamicObject.set("aggoprt", this.getModel().getValue("aggoprt"));
            dynamicObject.set("isstandard",false);

            saves.add(dynamicObject);
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save", dimTypeBean.getMemberTreemodel(), saves.toArray(new DynamicObject[0]), OperateOption.create());

        if (operationResult.isSuccess()) {
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "YearMemberAddFormPlugin_3", "epm-epbs-formplugin"));
            // On full success the message goes to the parent view because this dialog closes.
            this.getView().close();
        } else {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // When nothing was saved, errors show in this dialog, which stays open for correction.
            // When only part was saved, they show in the parent view and the dialog closes.
            if (successPkIds.isEmpty()) {
                OperationResultUtil.showOperationResult(this.getView(), operationResult);
            } else {
                OperationResultUtil.showOperationResult(this.getView().getParentView(), operationResult);
                this.getView().close();
            }
        }
    }
}
