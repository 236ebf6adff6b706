/*
 * Runs a dialog that either picks an existing dimension and its views or defines a new dimension,
 * for the model passed as the "model" custom parameter. registerListener filters and reacts to the
 * dimension and view pickers, and afterCreateNewData fills the dimension-type combo.
 * beforeDoOperation validates on the "donothing" operation, and afterDoOperation, on "btnok",
 * saves a new dimension or returns the chosen one to the parent view. A "type" value of "1"
 * selects the new-dimension path in each of these steps. The combo, the F7 filter and checkData
 * each call isExistCube with the same "cubenumber" and business-domain parameters, so they agree
 * on whether cube-type restrictions apply.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.model.ViewTreeF7SelectListener;

public class DimSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IMetaDataEntity {

    /**
     * Used only to record failures while presetting a default view.
     */
    private static final Log LOG = LogFactory.getLog(DimSelectFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        dimension.addAfterF7SelectListener((args) -> {
            // Clears the view first, so a view chosen for the previous dimension never stays
            // paired with the new one.
            this.getModel().setValue("dimview", "");
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedRowCollection();
            // With no selected row, the typed input value is used instead; either way the id must
            // parse as a long, or parseLong throws.
            Object dimensionId = listSelectedRowCollection.isEmpty() ? args.getInputValue() : listSelectedRowCollection.get(0).getPrimaryKeyValue();
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(Long.parseLong(dimensionId.toString()));
            // Dimension types that hide the view field still need a view, so the model's default
            // view is filled in without the user seeing it.
            if (!dimType.isShowView()) {
                this.getView().setVisible(false, "dimview");
                //否则默认给视图
                try {
                    ViewBean viewBean = modelCache.getDefaultView(Long.parseLong(dimensionId.toString()));
                    QFilter qFilter1 = new QFilter("id", "=", viewBean.getId());
                    // Loads the default view by its id and wraps the result in a multi-basedata
                    // collection, the form that dimview is given here.
                    DynamicObject[] load = BusinessDataServiceHelper.load(this.getMetaDataEntity(this.getView(), "epbs_struct_view"), "id,name,number", new QFilter[]{qFilter1});
                    MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = new MulBasedataDynamicObjectCollection();
                    for (DynamicObject dynamicObject : load) {
                        mulBasedataDynamicObjectCollection.add(dynamicObject);
                    }
                    this.getModel().setValue("dimview", mulBasedataDynamicObjectCollection);
                } catch (Exception ex) {
                    LOG.error(ex.getMessage(), ex);
                }
            } else {
                this.getView().setVisible(true, "dimview");
            }
        });
        BasedataEdit dimview = this.getControl("dimview");

        // The listener receives the dimension id as read at registration, not at the moment the
        // view picker opens.
        ViewTreeF7SelectListener viewTreeF7SelectListener = new ViewTreeF7SelectListener(this, getDimensionId());
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
        // When the bizModelId parameter is absent, the listener's biz model stays unset; when
        // present, it must be stored as a Long for the cast to succeed.
        if (bizModelId != null && !Objects.equals(bizModelId, 0)){
            viewTreeF7SelectListener.setBizModelId((Long) bizModelId);
        }
        viewTreeF7SelectListener.setSelectRows(new Object[]{});
        dimview.addBeforeF7SelectListener(viewTreeF7SelectListener);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        ModelBean model = modelCache.getModel();

        QFilter qFilter = new QFilter("appnumber", "=", model.getSrcAppNum()).and("status", "=", "1");
        Object cubenumber = this.getView().getFormShowParameter().getCustomParam("cubenumber");
        Long businessdomainid = getBusinessdomainid();
        boolean existCube = BizModelServiceHelper.isExistCube(cubenumber, businessdomainid, getModelId(), this.getMetaDataEntity(this.getView(), "epbs_bizmodel"));
        if (existCube) {
            //仅保留 existCubeTypeList 中的维度类型
            qFilter.and("type", "in", BizModelServiceHelper.existCubeTypeList);
        } else {
            Object dimTypeList = this.getView().getFormShowParameter().getCustomParam("dimTypeList");
            if (dimTypeList != null) {
                // The "dimTypeList" parameter is expected as a JSON array in a String.
                List<String> dimList = SerializationUtils.fromJsonString((String) dimTypeList, List.class);
                List<String> typeList = BizModelServiceHelper.queryDimTypeByRemoveList(getModelId(), dimList);
                if (CollectionUtils.isNotEmpty(typeList)) {
                    qFilter.and("type", "in", typeList);
                }
            }
        }

        DynamicObjectCollection dimTypes = QueryServiceHelper.query("epbs_dimtype", "id,number,name", qFilter.toArray(), "desq");
        ComboEdit comboEdit = this.getControl("dimtype");
        List<ComboItem> data = new ArrayList<>();
        for (DynamicObject dimType : dimTypes) {
            // Each combo value is the type id as a string, which checkData and createDimension
            // later read back with getLong("dimtype").
            data.add(new ComboItem(new LocaleString(dimType.getString("name")), dimType.getString("id")));
        }
        comboEdit.setComboItems(data);
        // Clears the changed flag so the freshly opened dialog does not count as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * An absent "model" parameter yields 0L; a present one must be a Long for the cast.
     */
    private Long getModelId() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            return (Long) model;
        }
        return 0L;
    }

    /**
     * Null while no dimension has been chosen.
     */
    private Long getDimensionId() {
        return (Long) this.getModel().getValue("dimension_id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Pushes the current model state to the cache before the field values below are read.
        this.getView().getModel().updateCache();
        String opType = ((FormOperate) args.getSource()).getType();
        if ("donothing".equals(opType)) {
            String type = (String) this.getModel().getValue("type");
            //新增维度时需先判断是否有“维度管理”的“维度新增”权限
            if ("1".equals(type)) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                String appPkId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
                boolean permission = ModelPermHelper.checkPermission(getModelId(), appPkId, modelCache.getMetaDataEntity("epbs_dimension_manager"), "49XZWXPSYI7J");
                if (!permission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“维度管理”的“维度新增”权限，请联系管理员。", "DimSelectFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String msg = DimensionServiceHelper.checkAddData(this);
                if (StringUtils.isNotBlank(msg)) {
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
            }
            //校验维度及视图数据
            checkData(type, args);
        }
    }

    /**
     * Runs the checks in order and stops at the first non-blank message, showing it as a tip and
     * cancelling the operation. The cube-type check applies to both types; for an existing
     * dimension, the relation, multi-model and dimension-type checks follow.
     */
    private void checkData(String type, BeforeDoOperationEventArgs args) {
        String returnStr = "";
        Object cubenumber = this.getView().getFormShowParameter().getCustomParam("cubenumber");
        DynamicObject modelobj = this.getModel().getDataEntity();
        // The combo value stored as text is read here as a long type id.
        long dimtype = modelobj.getLong("dimtype");

        Long businessdomainid = getBusinessdomainid();
        boolean existCube = BizModelServiceHelper.isExistCube(cubenumber, businessdomainid, getModelId(), this.getMetaDataEntity(this.getView(), "epbs_bizmodel"));
        if (existCube) {
            returnStr = BizModelServiceHelper.checkExistCubeTypeList(dimtype, getDimensionId(), getModelId());
            if (!StringUtils.isBlank(returnStr)) {
                this.getView().showTipNotification(returnStr);
                args.setCancel(true);
                return;
            }
        }

        if ("1".equals(type)) {
            //当新增为维度类型时，需要在企业建模中判断这个类型是否可用
            BizModelServiceHelper.checkDimTypeData(getBusinessdomainid(), getModelId(), this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"), dimtype);
        } else {
            // Collects the ids of the selected views from each dimview row's "fbasedataid_id";
            // duplicates collapse because the result is a set.
            Set<String> viewSet = new HashSet(16);
            Object dimview = this.getModel().getValue("dimview");
            DynamicObjectCollection dimviews = (DynamicObjectCollection)dimview;
            viewSet = dimviews.stream().map(o->o.getString("fbasedataid_id")).collect(Collectors.toSet());
            //校验维度的关联关系
            returnStr = BizModelServiceHelper.checkRelationNumber(getBusinessdomainid(),this.getMetaDataEntity(this.getView(), "epbs_relationmodelentity"),this.getMetaDataEntity(this.getView(), "epbs_dimension"),this.getDimensionId());
            if (!StringUtils.isBlank(returnStr)) {
                this.getView().showTipNotification(returnStr);
                args.setCancel(true);
                return;
            }

            //不存在多个模型使用同一维度+视图的组合
            returnStr = BizModelServiceHelper.checkMuitlBizModelData(getBusinessdomainid(), getModelId(), String.valueOf(getDimensionId()), viewSet, this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"));
            if (!StringUtils.isBlank(returnStr)) {
                this.getView().showTipNotification(returnStr);
                args.setCancel(true);
                return;
            }
            //当选择维度时，这个维度类型是否能在企业建模中可用
            returnStr = BizModelServiceHelper.checkDimTypeData(getBusinessdomainid(), getModelId(), String.valueOf(getDimensionId()), viewSet, this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"));
            if (!StringUtils.isBlank(returnStr)) {
                this.getView().showTipNotification(returnStr);
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("btnok".equals(operateKey)) {
            Map<String, Object> returnData = new HashMap(16);
            String type = (String) this.getModel().getValue("type");
            returnData.put("type", type);
            if ("1".equals(type)) {
                // The dimension is built here but is persisted only by saveData on the next line;
                // saveData's result supplies "dimId" and "viewId".
                DynamicObject dimension = createDimension();
                JSONObject jsonObject = DimensionServiceHelper.saveData(dimension);
                // Lower-casing with Locale.ENGLISH keeps the app number independent of the
                // server's default locale.
                String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                OperationLogUtil.writeLog(appNum,this.getMetaDataEntity(this.getView(), "epbs_dimension"), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(dimension.getString("number")));
                returnData.put("dimension", jsonObject.get("dimId"));
                Object viewId = jsonObject.get("viewId");
                returnData.put("dimviewId", viewId);
            } else {
                Object dimview = this.getModel().getValue("dimview");
                returnData.put("dimension", getDimensionId());
                returnData.put("dimview", dimview);
            }
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("dimension".equals(propName)) {
            //按模型过滤维度
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
            List<Long> selectedIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("selectedIds");
            Object cubenumber = this.getView().getFormShowParameter().getCustomParam("cubenumber");
            Long businessdomainid = getBusinessdomainid();
            boolean existCube = BizModelServiceHelper.isExistCube(cubenumber, businessdomainid, getModelId(), this.getMetaDataEntity(this.getView(), "epbs_bizmodel"));
            if (existCube) {
                //仅可选择 existCubeTypeList 中维度类型的维度
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                ModelBean model = modelCache.getModel();

                QFilter qFilter1 = new QFilter("appnumber", "=", model.getSrcAppNum()).and("status", "=", "1")
                        .and("type", "in", BizModelServiceHelper.existCubeTypeList);
                // Resolves the allowed cube type codes to type ids, because dimensions are
                // filtered on "dtypeid".
                Set<Long> typeSet = QueryServiceHelper.query("epbs_dimtype", "id", qFilter1.toArray()).stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", selectedIds).and("dtypeid", "in", typeSet));
            }
            // Example: if the selected dimensions are one Entity, one Custom and one of some type
            // X, typeSet holds only X's id, so further Entity or Custom dimensions remain
            // selectable but no other X.
            if (!selectedIds.isEmpty() && !existCube) {
                Set<Long> typeSet = new HashSet<>(16);
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                selectedIds.forEach(c -> {
                    DimensionBean dimension = modelCache.getDimensionById(c);
                    // 除 Entity 和 Custom 类型外，其他维度类型只能选择一次，故排除已选维度的类型
                    DimTypeBean dimType = modelCache.getDimTypeByDimensionId(c);
                    String type = dimType.getType();
                    if (!(DimTypeEnum.Entity.getValue().equals(type) || DimTypeEnum.Custom.getValue().equals(type))) {
                        typeSet.add(dimension.getDimTypeId());
                    }
                });
                // Hides the already-selected dimensions and every dimension of a type recorded in
                // typeSet.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", selectedIds).and("dtypeid", "not in", typeSet));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Builds an unsaved dimension from the dialog fields, with type "2" and issysdimension 0. A
     * business-domain id of 0 makes it reference the biz model (reftype 2, the "bizModelId"
     * parameter); any other id makes it reference that business domain (reftype 3).
     */
    public DynamicObject createDimension() {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject(this.getMetaDataEntity(this.getView(), "epbs_dimension"));
        DynamicObject modelobj = this.getModel().getDataEntity();
        String number = modelobj.getString("dimnumber");
        Object name = modelobj.get("dimname");
        String shortnumber = modelobj.getString("dimshortnumber");
        Object description = modelobj.get("description");
        // Name and description arrive either as a language-to-text map, which becomes a
        // LocaleString, or as a plain value, which must be non-null for toString.
        if(name instanceof Map){
            dimension.set("name", LocaleString.fromMap((Map<String,String>) name));
        }else{
            dimension.set("name", name.toString());
        }
        if(description instanceof Map){
            dimension.set("description", LocaleString.fromMap((Map<String,String>) description));
        }else{
            dimension.set("description", description.toString());
        }
        dimension.set("number", number);
        dimension.set("shortnumber", shortnumber);
        dimension.set("type", "2");
        dimension.set("model", this.getView().getFormShowParameter().getCustomParam("model"));
        // Copies the type id chosen in the combo, read as a long.
        dimension.set("dtypeid", modelobj.getLong("dimtype"));
        dimension.set("issysdimension", 0);

        Long businessId = getBusinessdomainid();
        // Unboxing is safe here because getBusinessdomainid never returns null.
        if (businessId == 0) {
            dimension.set("reftype", 2);
            dimension.set("refid", this.getView().getFormShowParameter().getCustomParam("bizModelId"));
        } else {
            dimension.set("reftype", 3);
            dimension.set("refid", businessId);
        }

        return dimension;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("dimview_select".equals(actionId)) {
            Map<String, String> data = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (data!=null){
                this.getModel().setValue("dimview", data.get("id"));
            }
        }
    }

    /**
     * Accepts the parameter as a number or a numeric string by parsing its text; absence gives 0L,
     * which createDimension treats as having no business domain.
     */
    protected Long getBusinessdomainid() {

        Object businessdomainid = this.getView().getFormShowParameter().getCustomParam("businessdomainid");
        if (businessdomainid != null) {
            return Long.parseLong(businessdomainid.toString());
        }
        return 0L;
    }
}
