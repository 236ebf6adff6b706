/*
 * Backs an edit page for either a business domain or a business model, picked by the "modelentity"
 * field; the page's main content is the "dimlist" grid of linked dimensions. Loading reads the
 * stored dimension references into the grid and records in the page cache which default dimension
 * types are present and which views each dimension uses. Clicking a row copies it into the side
 * panel, and panel edits flow back into that row and set its changetype to "2". On save,
 * beforeDoOperation validates the grid; afterDoOperation then writes the header record and
 * rewrites every dimension reference, and for a business domain it carries the same dimensions
 * into its multidimensional models (type "1") and relation models (type "2"). Page cache keys
 * carry state between requests: ID_CACHE holds the saved record id, ID_CACHE_CHANGE makes the grid
 * reload when it equals ID_CACHE, and WD_ID_TEMP lists dimensions imported in this session.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.ViewTreeF7SelectListener;

import org.jetbrains.annotations.NotNull;

/**
 * Also handles row clicks on the dimension grid. Every entity number given to the query, load,
 * save and delete helpers comes from getMetaDataEntity with the view and a logical key, and
 * page-type tests compare "modelentity" against the key "epbs_businessdomain".
 */
public class BizModelDomainFormPlugin extends AbstractBaseFormPlugin
        implements RowClickEventListener, IMetaDataEntity {

    /**
     * Used only by executorThread, to log a failed page query or an interrupted wait.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelDomainFormPlugin.class);
    /**
     * The entity, account, year and period type values; setDimListData records which of them
     * appear in the grid under DEFAULT_DIMTYPE_CACHE. Arrays.asList gives a fixed-size list, so it
     * can be read but not added to.
     */
    public static final List<String> defaultDimList = Arrays.asList(DimTypeEnum.Entity.getValue(),
            DimTypeEnum.Account.getValue(),
            DimTypeEnum.Year.getValue(),
            DimTypeEnum.Period.getValue());

    /**
     * Comma-joined dimension type values from defaultDimList found in the grid, merged across
     * calls to setDimListData.
     */
    public static final String DEFAULT_DIMTYPE_CACHE = "default_dimtype_cache";
    /**
     * Comma-joined type values from BizModelServiceHelper.defaultDimainDimList found in the grid;
     * createLackDimList reads it to add the default dimensions a business domain still lacks.
     */
    public static final String DEFAULT_DIMAINTYPE_CACHE = "default_dimaintype_cache";
    /**
     * Holds a map from dimension id to [comma-joined view ids, comma-joined view names], stored as
     * gzipped, base64-encoded JSON by cacheViews.
     */
    public static final String VIEW_CACHE = "view_cache";
    public static final String OLD_VIEW_CACHE = "old_view_cache";
    /**
     * The record id as a string once the page has saved it; most lookups let it override the "id"
     * show parameter, and an empty value means a new page has not been saved yet.
     */
    public static final String ID_CACHE = "id_cache";
    /**
     * When this holds the same id as ID_CACHE, checkDimRefChanged reloads the grid and cancels the
     * pending operation.
     */
    public static final String ID_CACHE_CHANGE = "id_cache_change";
    /**
     * JSON list of dimension ids added from the selection dialog with type "1"; it decides whether
     * the dimension name is editable and whether saving stamps the dimension's refid.
     */
    private static final String WD_ID_TEMP="wd_id_temp";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is built with the "dimid" read at registration time. Business model
        // pages also receive the record id so the view tree can be scoped to it; business domain
        // pages do not.
        super.registerListener(e);

        this.addItemClickListeners(new String[]{"toolbarap"});


        BasedataEdit dimview = (BasedataEdit)this.getControl("dimview");

        ViewTreeF7SelectListener viewTreeF7SelectListener = new ViewTreeF7SelectListener(this,getDimensionId());
        if (getMetaDataEntity(this.getView(),"epbs_bizmodel").equals(this.getModel().getValue("modelentity"))) {
            // ID_CACHE wins over the show parameter so that a record first saved in this page is
            // used instead of the parameter's 0.
            String idData = this.getPageCache().get(ID_CACHE);
            Long id = this.getId();
            if (!StringUtils.isBlank(idData))
                id = Long.parseLong(idData);
            viewTreeF7SelectListener.setBizModelId(id);
        }

        // Starts with no preselected rows; the dimview field value itself is filled by setDimInfo.
        viewTreeF7SelectListener.setSelectRows(new Object[0]);
        dimview.addBeforeF7SelectListener(viewTreeF7SelectListener);

        EntryGrid entryGrid = (EntryGrid)this.getControl("dimlist");
        // Row clicks come back to entryRowClick, which refreshes the side panel.
        entryGrid.addRowClickListener(this);
        this.addClickListeners(new String[]{"advconbaritemap3", "advconbaritemap4"});
    }

    public boolean checkDimRefChanged(Boolean removeflag){
        // Same check with the confirm message shown.
        return checkDimRefChanged(removeflag, true);
    }

    public boolean checkDimRefChanged(Boolean removeflag, Boolean showMsgFlag) {
        // Passing true only clears the flag and reports no conflict; the refresh and close buttons
        // use this because they reload or leave the page anyway.
        if (removeflag) {
            this.getPageCache().put(ID_CACHE_CHANGE, "");
            return true;
        }
        String bizmodelId = this.getPageCache().get(ID_CACHE);

        // Works only once the record is saved in this page. For example, ID_CACHE "1001" and
        // ID_CACHE_CHANGE "1001" give a message, a reload and false, while a blank ID_CACHE always
        // gives true.
        if (StringUtils.isNotBlank(bizmodelId)) {
            String idCacheChange = this.getPageCache().get(ID_CACHE_CHANGE);
            if (StringUtils.isNotBlank(idCacheChange) && bizmodelId.equals(idCacheChange) ) {
                if (showMsgFlag) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到该模型在维度管理对维度进行修改，当前页面已刷新。",
                            "BizModelDomainFormPlugin_1", "epm-epbs-formplugin"), MessageBoxOptions.OK);
                }
                // refreshDimListData may itself ask for confirmation when rows have unsaved
                // changes, so the reload can wait on the user's answer.
                refreshDimListData();
                // Cleared so the same change is reported only once.
                this.getPageCache().put(ID_CACHE_CHANGE, "");//置空
                // False tells beforeDoOperation to cancel, so no operation runs against the grid
                // the user saw before the reload.
                return false;
            }
        }
        return true;
    }

    /**
     * 执行初始化逻辑.参照实体和页面维度管理数据初始化.
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Both enable-state panels are hidden until createDimList has read the stored enable value
        // of a saved business model.
        this.getView().setVisible(false, new String[]{"disableflex", "enableflex"});

        this.createDimList();
        // The panel fields stay disabled until a row is selected; setDimInfo enables them.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"dimview", "aggoprttype"});
        this.getView().setVisible(false, new String[]{"baseinfoap"});
        // Filling the grid and header here must not count as user edits.
        this.getModel().setDataChanged(false);
    }

    public void createDimList() {
        // Rebuilds the grid and header from the stored data. A business domain page first empties
        // the grid and its default-type cache; with id 0 (unsaved) nothing is loaded, and a
        // business domain then only gets its missing default dimensions.
        String modelentity = (String) this.getModel().getValue("modelentity");
        String idData = this.getPageCache().get(ID_CACHE);
        Long id = this.getId();
        if (!StringUtils.isBlank(idData)) id = Long.parseLong(idData);


        if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity)) {
            this.getModel().deleteEntryData("dimlist");
            this.getPageCache().remove(DEFAULT_DIMAINTYPE_CACHE);

        }

        if (id != 0L) {

            if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity)) {
                // A business domain loads only number and name; a business model also loads
                // priority, cube number and the enable state.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, modelentity, "number,name");
                this.getModel().setValue("number", dynamicObject.get("number"));
                this.getModel().setValue("name", dynamicObject.get("name"));
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, modelentity,
                        "model,number,name,priority,cubenumber,enable");
                this.getModel().setValue("number", dynamicObject.get("number"));
                this.getModel().setValue("name", dynamicObject.get("name"));
                this.getModel().setValue("priorityvalue", dynamicObject.get("priority"));
                this.getModel().setValue("cubenumber", dynamicObject.get("cubenumber"));

                // Enable "1" locks the page and shows the enabled panel. "2" and every other value
                // unlock it and show the disabled panel, and values other than "1" and "2" are
                // written back as "0".
                String enable = dynamicObject.getString("enable");
                if ("1".equals(enable)) {
                    lockOrUnlockView(true);
                    this.getModel().setValue("enable", "1");
                    setEnableflexVisible(true);
                } else if ("2".equals(enable)) {
                    lockOrUnlockView(false);
                    this.getModel().setValue("enable", "2");
                    setEnableflexVisible(false);
                } else {
                    lockOrUnlockView(false);
                    this.getModel().setValue("enable", "0");
                    setEnableflexVisible(false);
                }
            }

            // References are filtered by the "businessdomain" or "bizmodel" column according to
            // the page type and sorted by dseq, so the grid keeps the stored order. Type "3"
            // becomes source_l for rows with no source dimension.
            DynamicObject[] dimRefs = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(),"epbs_dimmodelref"),
                    "dimension,aggoprttype,dimviews.view,sourcedim,createtype", new QFilter(
                    getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity) ? "businessdomain" : "bizmodel"
                    , "=", id).toArray(), "dseq");
            setDimListData(dimRefs, modelentity, "3");
        }
        if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity)) {
            // Adds the default dimensions that are not yet present in a business domain, using the
            // cache that setDimListData has just written.
            this.createLackDimList(DEFAULT_DIMAINTYPE_CACHE, BizModelServiceHelper.defaultDimainDimList);
        }

        this.getView().updateView("dimlist");
        // No row is selected after a reload, so the hint panel replaces the detail panel.
        this.getView().setVisible(false, new String[]{"baseinfoap"});
        this.getView().setVisible(true, new String[]{"tipap"});
    }

    /**
     * 设置启用、禁用的显示
     * @param flag
     */
    public void setEnableflexVisible(boolean flag) {
        // Exactly one of the two panels is visible afterwards, and both are enabled.
        if (flag == true) {
            this.getView().setVisible(false, new String[]{"disableflex"});
            this.getView().setVisible(true, new String[]{"enableflex"});
        } else {
            this.getView().setVisible(false, new String[]{"enableflex"});
            this.getView().setVisible(true, new String[]{"disableflex"});
        }
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"disableflex", "enableflex"});
    }

    /**
     * Appends one grid row per reference after the existing rows and fills it from the reference,
     * the dimension and the model cache. It also merges the default types found into both type
     * caches and replaces VIEW_CACHE with the views of these references. Rows that come from a
     * source dimension get source_l "1" and createtype BUSINESSDIM; other rows get source_l =
     * type, and createtype is BUSINESSDIM when type is "1", otherwise the stored value, or
     * SELECTDIM when that is blank.
     */
    public void setDimListData(DynamicObject[] dimRefs, String modelEntity, String type) {
        LinkedHashMap<Long, List<String>> result = new LinkedHashMap(16);

        // Seeding from the cache keeps types recorded by earlier calls; the copy into a new
        // ArrayList makes the list growable, since Arrays.asList is fixed-size.
        String dimtypeCacheStr = this.getPageCache().get(DEFAULT_DIMTYPE_CACHE);
        List<String> dimtypeList = new ArrayList(4);
        if (!StringUtils.isBlank(dimtypeCacheStr))
            dimtypeList = new ArrayList(Arrays.asList(dimtypeCacheStr.split(",")));

        String dimaintypeCacheStr = this.getPageCache().get(DEFAULT_DIMAINTYPE_CACHE);
        List<String> dimaintypeList = new ArrayList(4);
        if (!StringUtils.isBlank(dimaintypeCacheStr))
            dimaintypeList = new ArrayList(Arrays.asList(dimaintypeCacheStr.split(",")));

        if (dimRefs != null && dimRefs.length > 0) {

            // Index of the first new row. With 2 existing rows and 3 references,
            // batchCreateNewEntryRow adds rows 2, 3 and 4, and reference i fills row 2 + i.
            int sourceSize = this.getModel().getEntryEntity("dimlist") == null ? 0 : this.getModel().getEntryEntity("dimlist").size();
            //批量创建新行
            this.getModel().batchCreateNewEntryRow("dimlist", dimRefs.length);
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");
            for (int i = 0; i < dimRefs.length; i++) {
                DynamicObject dimRef = dimRefs[i];

                DynamicObject entry = dynamicObjects.get(sourceSize + i);
                DynamicObject dimension = dimRef.getDynamicObject("dimension");
                DynamicObject sourcedim = dimRef.getDynamicObject("sourcedim");
                long dimensionId = dimension.getLong("id");
                entry.set("id", dimension.getLong("id"));
                entry.set("dimnumber_l", dimension.get("number"));
                entry.set("dimname_l", dimension.get("name"));

                // The dimension type and description come from the model cache, not from the
                // reference, so the cache must already know the dimension.
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
                DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);

                String dimtype = dimType.getType();
                if ( defaultDimList.contains(dimtype) && !dimtypeList.contains(dimtype)) {
                    dimtypeList.add(dimtype);
                }

                if (BizModelServiceHelper.defaultDimainDimList.contains(dimtype) && !dimaintypeList.contains(dimtype)) {
                    dimaintypeList.add(dimtype);
                }
                // Shown as type name followed by its short number in parentheses; the raw type
                // value goes to dimtypevalue_l for later checks.
                entry.set("dimtype_l", dimType.getNameString() + "(" + dimType.getShortNumber() + ")");
                entry.set("dimtypevalue_l", dimType.getType());
                entry.set("aggoprttype_l", dimRef.get("aggoprttype"));
                entry.set("dimdescription_l", dimensionBean.getDesc());
                String createtype = dimRef.getString("createtype");
                if (sourcedim != null) {
                    entry.set("source_l", "1");
                    entry.set("createtype_l", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
                } else {
                    entry.set("source_l", type);
                    if ("1".equals(type)) {
                        createtype = BizModelCreateTypeEnum.BUSINESSDIM.getValue();
                    } else {
                        if (StringUtils.isBlank(createtype)) {
                            createtype = BizModelCreateTypeEnum.SELECTDIM.getValue();
                        }
                    }
                    entry.set("createtype_l", createtype);
                }
                // View ids and view names are joined in the same collection order, so position n
                // of one string matches position n of the other.
                String viewStr = dimRef.getDynamicObjectCollection("dimviews").stream()
                        .map((o) -> {
                            return o.getString("view.id");
                        }).collect(Collectors.joining(","));
                entry.set("dimview_l", viewStr);
                String viewNameStr = dimRef.getDynamicObjectCollection("dimviews").stream()
                        .map((o) -> {
                            return o.getString("view.name");
                        }).collect(Collectors.joining(","));
               
                result.put(dimensionId, Arrays.asList(new String[]{viewStr,viewNameStr}));
            }

            // cacheViews overwrites the whole VIEW_CACHE entry, so it then holds only the
            // dimensions loaded by this call.
            if (result.size() > 0) {
                this.cacheViews(getPageCache(), result, VIEW_CACHE);
            }
        }
        // Written even when no references were given, so the caches keep at least their seeded
        // values.
        this.getPageCache().put(DEFAULT_DIMTYPE_CACHE, String.join(",", dimtypeList));
        this.getPageCache().put(DEFAULT_DIMAINTYPE_CACHE, String.join(",", dimaintypeList));
    }


    /**
     * 获取业务模型的
     *
     * @return
     */
    protected Long getId() {

        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        if (id != null)
            return (Long) id;

        return 0L;
    }

    /**
     * The dimension id copied into the panel by setDimInfo; null when no row is selected.
     */
    private Long getDimensionId() {
        return (Long) this.getModel().getValue("dimid");
    }

    protected Long getBusinessdomainid() {
        // Reads the "businessdomainid" show parameter, with 0 when it is absent.
        Object businessdomainid = this.getView().getFormShowParameter().getCustomParam("businessdomainid");
        if (businessdomainid != null)
            return (Long) businessdomainid;
        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Panel edits of aggregation type or views are copied into the current row by setRowData;
        // a name edit is copied by dimNameChanged.
        if ("aggoprttype".equals(name) || "dimview".equals(name)) {
            this.setRowData(name);
        } else if ("dimname".equals(name)) {
            this.dimNameChanged();
        }
    }

    public void dimNameChanged() {
        // Copies the panel's name into the current grid row, where checkDim and saveDimNameAndId
        // read it.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        this.getModel().setValue("dimname_l", this.getModel().getValue("dimname"), entryCurrentRowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Runs before every operation, not only save, so any action after a reload triggered by
        // the flag is cancelled.
        if (!checkDimRefChanged(false)) {//检查 id_cache_change，若维度已在维度管理中被修改，则取消本次操作
            args.setCancel(true);
            return;
        }

        String operation = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operation)) {
            String number = (String) this.getModel().getValue("number");
            // The number "Default_Business_Domain" skips the format check in
            // BizModelServiceHelper.checkNumber.
            if (!"Default_Business_Domain".equals(number)) {
                if (!BizModelServiceHelper.checkNumber(number)) {
                    this.getView().showTipNotification(BizModelServiceHelper.getMessage());
                    args.setCancel(true);
                    return;
                }
            }

            String modelentity = (String) this.getModel().getValue("modelentity");
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            String id = this.getPageCache().get(ID_CACHE);

            //当新增时判断 业务模型是否存在相同的number
            if (status.equals(OperationStatus.ADDNEW) && StringUtils.isBlank(id)) {
                if (QueryServiceHelper.exists(modelentity, new QFilter("number", "=", number).and(new QFilter("model", "=", getModelId())).toArray())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("体系内已存在编码为%s的业务模型",
                            "BizModelDomainFormPlugin_23",
                            "epm-epbs-formplugin"), number));
                    args.setCancel(true);
                    return;
                }
            }

            // checkDim returns the first problem found as a message, or an empty string when all
            // rows pass.
            String str = checkDim();
            if (!StringUtils.isBlank(str)) {
                this.getView().showTipNotification(str);
                args.setCancel(true);
                return;
            }

            /*检查默认的维度，主体、财年、期间必须存在*/
            Set defaultDimSet = containerDefaultDim(BizModelServiceHelper.defaultDimainDimList);
            if (defaultDimSet != null && defaultDimSet.size() > 0) {
                String nameStr = String.join("、", defaultDimSet);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("业务模型需包含“主体、财年、期间”三个维度类型的关联字段，需增加“%s”维度类型的关联字段。",
                        "BizModelDomainFormPlugin_3", "epm-epbs-formplugin", new Object[0]), nameStr));
                args.setCancel(true);
                return;
            }
        }


        // Deleting grid rows of a saved record is blocked when any selected dimension is used by a
        // relation model field under this record. The models are listed as "name(number)" joined
        // by "、", and the last separator is cut off; for example A(a1) and B(b1) give
        // "A(a1)、B(b1)". The first blocked row stops the check.
        if (args.getSource() instanceof DeleteEntry) {
            String idData = this.getPageCache().get(ID_CACHE);
            Long id = this.getId();
            if (!StringUtils.isBlank(idData))
                id = Long.parseLong(idData);

            EntryGrid entryGrid = (EntryGrid) getControl("dimlist");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                if (id != 0L) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
                    for (int i = 0; i < selectRows.length; i++) {
                        DynamicObject dynamicObject = entryEntity.get(selectRows[i]);

                        long dimension = dynamicObject.getLong("id");
                        DynamicObjectCollection dataCollection = QueryServiceHelper.query(getMetaDataEntity(this.getView(),"epbs_relationmodelentity"),
                                "id,number,name,bizmodel,bizmodel.number,bizmodel.name",
                                new QFilter[]{
                                        new QFilter("dimensionid", "=", dimension)
                                                .and(new QFilter("businessdomainid", "=", id))
                                });
                        StringBuilder errorMsgBuf = new StringBuilder();
                        for(DynamicObject object : dataCollection){
                            if(object != null){

                                errorMsgBuf.append(object.getString("bizmodel.name")).append("(")
                                        .append(object.getString("bizmodel.number")).append(")、");

                            }
                        }
                        String errorMsg = errorMsgBuf.toString();
                        if(StringUtils.isNotBlank(errorMsg)){

                            String errorMsgTmp = ResManager.loadKDString("”%1$s“被关系模型%2$s引用，不可删除。",
                                    "BizModelDomainFormPlugin_4",
                                    "epm-epbs-formplugin");
                            String error = String.format(errorMsgTmp, dynamicObject.getString("dimname_l"), errorMsg.substring(0,errorMsg.length()-1));
                            this.getView().showTipNotification(error);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * "刷新" 调用refreshDimListData(); "关闭" 调用closeDim()
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                // Both buttons first clear ID_CACHE_CHANGE, since the page is reloaded or closed
                // anyway and the change notice should not appear again.
                checkDimRefChanged(true);
                refreshDimListData();
                break;
            case "btn_close":
                checkDimRefChanged(true);
                closeDim();
                break;
            default:
                break;
        }
    }

    /**
     * 退出维度管理窗口
     */
    private void closeDim() {

        // Rows with changetype "2" lead to a Yes/No prompt whose callback id "btn_close" makes
        // confirmCallBack close the page on Yes; otherwise the page closes at once.
        boolean changeDimListData = this.isChangeDimListData();

        if (changeDimListData) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改维度内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "BizModelDomainFormPlugin_5", "epm-epbs-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close", this));
        } else {
            this.getView().close();
        }


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer acts, and the callback ids match those given by refreshDimListData and
        // closeDim.
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case "btn_refresh":
                    this.createDimList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelDomainFormPlugin_6",
                            "epm-epbs-formplugin", new Object[0]));
                    break;
                case "btn_close":
                    this.getView().close();
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isChangeDimListData() {
        // True as soon as one row has changetype "2". That value is set by closedCallBack for
        // added rows, setRowData for panel edits and moveSetChange for moves; rows filled by
        // setDimListData or addLackDimListData never set it, and an empty grid gives false.
        boolean flag = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");

        for (DynamicObject dim : entryEntity) {
            String changetype = dim.getString("changetype");
            if ("2".equals(changetype))
                return true;
        }
        return flag;
    }

    /**
     * 刷新维度列表，有未保存的更改时先确认
     */
    public void refreshDimListData() {

        // With unsaved changes the user must confirm, and confirmCallBack then calls createDimList
        // under "btn_refresh"; without them the grid reloads right away.
        boolean changeDimListData = isChangeDimListData();

        if (changeDimListData) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改维度内容，是否不保存直接刷新？若不保存，将丢失这些更改。",
                    "BizModelDomainFormPlugin_7",
                    "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_refresh", this));
        } else {
            this.createDimList();
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelDomainFormPlugin_6",
                    "epm-epbs-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation ends here, so neither the follow-up dialogs nor the save writes run.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("dim_add".equals(operateKey)) {
            // Opens the dimension selection dialog as a modal window; its result returns to
            // closedCallBack under the action id "dim_add". The ids and type values already in the
            // grid are passed with it.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(getMetaDataEntity(this.getView(),"epbs_bizmodel_dim_select"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            formShowParameter.setCustomParam("model", getModelId());

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
            List<Long> selectedIds = entryEntity.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());

            String idData = this.getPageCache().get(ID_CACHE);
            Long id = this.getId();
            if (!StringUtils.isBlank(idData))
                id = Long.parseLong(idData);
            // A business model passes its id and cube number; a business domain passes its id as
            // "businessdomainid".
            if (getMetaDataEntity(this.getView(),"epbs_bizmodel").equals(this.getModel().getValue("modelentity"))) {
                formShowParameter.setCustomParam("bizModelId", id);
                formShowParameter.setCustomParam("cubenumber",this.getModel().getValue("cubenumber"));
            } else {
                formShowParameter.setCustomParam("businessdomainid", id);
            }

            List<String> dimTypeList = getDimTypeList();
            formShowParameter.setCustomParam("dimTypeList", SerializationUtils.toJsonString(dimTypeList));
            formShowParameter.setCustomParam("selectedIds", selectedIds);
            this.getView().showForm(formShowParameter);
        } else if ("save".equals(operateKey)) {
            // The header save, the reference rewrite and the cache reset run in one call to
            // TXUtils.required.
            TXUtils.required(txhandle -> {
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                String modelentity = (String) this.getModel().getValue("modelentity");
                String id = this.getPageCache().get(ID_CACHE);

                // The fresh global id is used only when a new record is inserted; otherwise
                // domainId is replaced by the saved id.
                long domainId = GlobalIdUtil.genGlobalLongId();
                //判断是不是 新增 业务模型 业务域
                DynamicObject domain;
                // Inserts only while the page is new and unsaved; later saves load the record by
                // the id from ID_CACHE or the "id" parameter and update it.
                if (status.equals(OperationStatus.ADDNEW) && StringUtils.isBlank(id)) {
                    domain = BusinessDataServiceHelper.newDynamicObject(modelentity);
                    domain.set("id", domainId);
                    domain.set("creator", UserUtils.getUserId());

                } else {
                    domainId = this.getId();
                    if (!StringUtils.isBlank(id))
                        domainId = Long.parseLong(id);

                    domain = BusinessDataServiceHelper.loadSingle(domainId, modelentity);
                }
                domain.set("number", this.getModel().getValue("number"));
                domain.set("name", this.getModel().getValue("name"));
                domain.set("model", getModelId());
                SaveServiceHelper.save(new DynamicObject[]{domain});
                long pkId = domain.getLong("id");
                // The id is written to both the show parameter and ID_CACHE, so the next save
                // updates instead of inserting and later lookups find the record.
                this.getView().getFormShowParameter().setCustomParam("id", pkId);
                this.getPageCache().put(ID_CACHE, String.valueOf(domainId));
                saveDimList(pkId);

                /**清除model缓存的基础数据*/
                EpbsModelCacheHelper.invalidateModelKeyById(getModelId());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizModelDomainFormPlugin_20",
                        "epm-epbs-formplugin"));
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});

                // Locale.ENGLISH keeps the lower-casing of the app number free of locale-specific
                // case rules.
                String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(this.getModel().getValue("number") + ""));
                this.getView().updateView();
            });
        }else if("deleteentry".equals(operateKey)){
            // After rows are deleted, the side panel is reloaded for whichever row is now current.
            setDimInfo();
        } else if ("dowd".equals(operateKey)) {
            // Opening the dimension manager requires a valid grid. Unsaved changes on a saved
            // record lead to a confirm with callback id "btn_showdowdku"; with no changes the
            // manager opens directly.
            String str = checkDim();
            if (!StringUtils.isBlank(str)) {
                this.getView().showTipNotification(str);
                return;
            }

            boolean changeDimListData = this.isChangeDimListData();
            if (changeDimListData) {
                Long id = getBizModelId();
                if (id == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存模型。",
                            "BizModelDomainFormPlugin_11", "epm-epbs-formplugin", new Object[0]));

                    return;
                }

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_showdowdku", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("检测到您对当前界面有改动，是否保存当前模型？",
                                "BizModelDomainFormPlugin_10", "epm-epbs-formplugin", new Object[0]),
                        "",
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Delete,
                        confirmCallBacks,
                        null,
                        "");

            }else{
                showDoWdKu(null);
            }
        }else if("moveup".equals(operateKey)){
            click_moveUp(afterDoOperationEventArgs);
        }else if("movedown".equals(operateKey)){
            click_moveDown(afterDoOperationEventArgs);
        }
    }

    @NotNull
    private List<String> getDimTypeList() {
        // One type value per grid row, in grid order; an absent collection gives an empty list.
        DynamicObjectCollection dynamicObjectCollection =  this.getView().getModel().getEntryEntity("dimlist");
        List<String> dimTypeList = Lists.newArrayListWithExpectedSize(16);
        if(dynamicObjectCollection!=null){
            for(DynamicObject dynamicObject : dynamicObjectCollection){
                dimTypeList.add(dynamicObject.getString("dimtypevalue_l"));
            }
        }
        return dimTypeList;
    }

    /**
     * Opens the dimension manager for this record in a new main tab, passing the record id, the
     * enable state, the grid's dimension types and an optional node to focus.
     */
    public void showDoWdKu(Long focusNodeId) {

        Long id = this.getBizModelId();

        // Id 0 means the record has never been saved, so there is nothing to manage yet.
        if (id == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存模型。",
                    "BizModelDomainFormPlugin_11", "epm-epbs-formplugin", new Object[0]));

            return;
        }

        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("dimlist");

        List<Long> dimList = Lists.newArrayListWithExpectedSize(16);

        if(dynamicObjectCollection!=null){
            for(DynamicObject dynamicObject : dynamicObjectCollection){
                dimList.add(dynamicObject.getLong("id"));
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getMetaDataEntity(this.getView(),"epbs_dimension_manager"));
        // The page id joins this page's id, the form id, the record id and the JSON list of grid
        // dimension ids, so it differs whenever the record or its dimension list differs.
        formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId() + id+ SerializationUtils.toJsonString(dimList));

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("bizModelId", id);

        Long bizModelIdOrBusId = id;
        formShowParameter.setCustomParam("bizModelIdOrBusId", bizModelIdOrBusId);
        formShowParameter.setCustomParam("enable", this.getModel().getValue("enable"));
        if(dynamicObjectCollection!=null){
            formShowParameter.setCustomParam("enable", this.getModel().getValue("enable"));
        }
        if(focusNodeId!=null){
            formShowParameter.setCustomParam("focusNodeId",focusNodeId);
        }
        List<String> dimTypeList = getDimTypeList();
        formShowParameter.setCustomParam("dimTypeList", SerializationUtils.toJsonString(dimTypeList));
        OrmLocaleValue tilte = (OrmLocaleValue) getModel().getValue("name");
        // The caption embeds the default-language text of the record's name.
        formShowParameter.setCaption(ResManager.loadKDString(String.format(ResManager.loadKDString("维度管理-%s模型",
                "BizModelDomainFormPlugin_21",
                "epm-epbs-formplugin"), tilte.getDefaultItem()), "BizModelDomainFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
        formShowParameter
                .setCloseCallBack(new CloseCallBack(this, "showDoWdKu_close"));
        this.getView().showForm(formShowParameter);
    }

    public Long getBizModelId() {
        // Unlike most lookups here, the "id" parameter wins, and ID_CACHE is read only when
        // IDUtils.isNull reports that parameter as empty.
        Long id = this.getId();
        if (IDUtils.isNull(id)) {
            String idCache = this.getPageCache().get(BizModelDomainFormPlugin.ID_CACHE);
            if (StringUtils.isNotBlank(idCache)) {
                id = Long.parseLong(idCache);
            }
        }
        return id;
    }

    /**
     * Rebuilds every dimension reference of the saved record from the grid. Each row becomes a new
     * reference with dseq in grid order, and its dimension record gets any name or refid update.
     * For a business domain it also prepares references for each multidimensional model and fields
     * for each relation model under it. synchronizationBizModelDim writes everything, and the grid
     * is then reloaded.
     */
    protected void saveDimList(Long mainId) {
        Set<Long> muitlIdSet = new HashSet(16);
        Set<Long> relationIdSet = new HashSet(16);
        // Fills the two id sets as a side effect and returns the stored dseq values of the
        // domain's models for createMuitlData.
        Map<Long, Map<Long, List<Integer>>> muitlCollect = this.createIdSet(mainId, muitlIdSet, relationIdSet);
        //判断新增 业务模型 业务域
        String modelEntity = (String) this.getModel().getValue("modelentity");
        String mainKey = getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelEntity) ? "businessdomain" : "bizmodel";

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        LinkedHashMap<Long, List<String>> result = new LinkedHashMap(16);

        Set<Long> dimIdSet = new HashSet<>(entryEntity.size());
        List<DynamicObject> dimRefList = new ArrayList(10);
        List<DynamicObject> muitlDimRefList = new ArrayList(10);
        List<DynamicObject> relationDimRefList = new ArrayList(10);
        // Starts at 1 and goes up by one per row, so the order the user arranged with move up and
        // down becomes the stored order.
        int dseq = 1;
        for (DynamicObject dim : entryEntity) {
            DynamicObject dimRef = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(),"epbs_dimmodelref"));
            long dimRefId = GlobalIdUtil.genGlobalLongId();
            dimRef.set(mainKey, mainId);
            dimRef.set("id", dimRefId);
            long dimId = dim.getLong("id");
            // Saves the dimension record once per row, before the reference is built.
            saveDimNameAndId(dim, dimId);
            dimIdSet.add(dimId);
            dimRef.set("dimension", dimId);
            dimRef.set("model", getModelId());
            dimRef.set("aggoprttype", dim.getString("aggoprttype_l"));
            dimRef.set("createtype", dim.getString("createtype_l"));
            dimRef.set("dseq", dseq);
            DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
            dimviews.clear();
            String dimviewStr = dim.getString("dimview_l");
            Long[] viewIds = getViewIds(dimviewStr);

            List viewNameList = new ArrayList(viewIds.length);
            for (Long viewId :viewIds) {
                DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
                viewRef.set("view", viewId);
                dimviews.add(viewRef);
                viewNameList.add(viewRef.get("view.name"));
            }

            //判断 不是业务域类型 且 参照源
            if (!getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelEntity)) {
                String sourceL = dim.getString("source_l");
                //导入类型的不处理
                if (!"1".equals(sourceL))
                    dimRefList.add(dimRef);
            } else {
                dimRefList.add(dimRef);
            }
            String viewNameStr = String.join(",",viewNameList);

            // Keyed by dimension id with [view ids, view names], the same shape that
            // setDimListData stores in VIEW_CACHE.
            result.put(dim.getLong("id"), Arrays.asList(new String[]{dimviewStr,viewNameStr}));

            // Adds one reference per multidimensional model in muitlIdSet for this row; an empty
            // set adds nothing.
            this.createMuitlData(muitlIdSet, dimId, dim, viewIds, muitlDimRefList, muitlCollect);
            ++dseq;
        }
        //创建 业务域下面业务模型关系模型数据
        createRelationData(mainId, relationIdSet, dimIdSet, relationDimRefList);

        if (result.size() > 0) {
            this.cacheViews(getPageCache(), result, VIEW_CACHE);
        }

        this.synchronizationBizModelDim(mainKey, mainId, dimRefList, dimIdSet,
                muitlIdSet, muitlDimRefList, relationIdSet, relationDimRefList);

        /*********************保存完成后对页面进行刷新****************/
        createDimList();
    }

    public void saveDimNameAndId(DynamicObject dim, long dimId) {
        // Loads the dimension and always saves it. The name is replaced by the grid name only when
        // checkDimNameView allows the edit; that call also changes whether the panel name field is
        // enabled. The refid is set to this record only for a dimension imported in this session
        // whose refid is still 0: for example, refid 0 and record 1001 give refid 1001, while
        // refid 900 is left unchanged.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dimId, getMetaDataEntity(this.getView(),"epbs_dimension"));
        if(checkDimNameView(dimId)){//维度名称
            dynamicObject.set("name", dim.getString("dimname_l"));
        }
        if (this.checkDimTmpId(dimId)) {//维度ID
            Long refIdOld = dynamicObject.getLong("refid");
            if (refIdOld == 0L) {
                String idData = this.getPageCache().get(ID_CACHE);
                Long id = this.getId();
                if (!StringUtils.isBlank(idData))
                    id = Long.parseLong(idData);
                dynamicObject.set("refid", id);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private Map<Long, Map<Long, List<Integer>>> createIdSet(Long mainId, Set<Long> muitlIdSet, Set<Long> relationIdSet) {
        // Collects ids of the domain's models with type "1" into muitlIdSet and with type "2" into
        // relationIdSet. It returns a map from business model id to dimension id to that
        // reference's dseq values; for example model 7 holding dimension 5 at dseq 3 gives {7: {5:
        // [3]}}.
        QueryServiceHelper.query(getMetaDataEntity(this.getView(),"epbs_bizmodel"),
                "id",
                new QFilter("businessdomainid", "=", mainId).and("type", "=", "1").toArray())
                .stream().forEach(c -> { //类型1为多维模型的id集合
                    muitlIdSet.add(c.getLong("id"));
                });

        QueryServiceHelper.query(getMetaDataEntity(this.getView(),"epbs_bizmodel"),
                "id",
                new QFilter("businessdomainid", "=", mainId).and("type", "=", "2").toArray())
                .stream().forEach(c -> {//类型2 为关系模型的id集合
                    relationIdSet.add(c.getLong("id"));
                });

        Map<Long, Map<Long, List<Integer>>> dimCollect =
                Arrays.stream(BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(),"epbs_dimmodelref"),
                        "bizmodel,dimension,dseq",
                        //查询条件 业务域的所有业务模型
                        new QFilter("bizmodel.businessdomainid", "=", mainId).toArray()))
                        .collect(Collectors.groupingBy((e) -> {
                            return e.getLong("bizmodel.id");
                        }, Collectors.groupingBy((e) -> {
                            return e.getLong("dimension.id");
                        }, Collectors.mapping((a) -> {
                            return a.getInt("dseq");
                        }, Collectors.toList()))));
        return dimCollect;
    }

    private void createRelationData(Long mainId, Set<Long> relationIdSet, Set<Long> dimIdSet, List<DynamicObject> relationDimRefList) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        // Groups the existing relation fields of this domain's relation models by model, into sets
        // of dimension ids.
        Map<Long, Set<Long>> collect = Arrays.stream(BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(),"epbs_relationmodelentity"), "bizmodel,dimensionid",
                        new QFilter("bizmodel", "in", relationIdSet).and(new QFilter("businessdomainid", "=", mainId)).toArray()))
                .collect(Collectors.groupingBy((e) -> {
                    return e.getLong("bizmodel.id");
                }, Collectors.mapping((a) -> {
                    return a.getLong("dimensionid.id");
                }, Collectors.toSet())));

        // Each relation model gets a new field for every grid dimension it lacks. For example,
        // fields for {10} and grid dimensions {10, 11} add one field for 11, with type "2", not
        // required and connected. The fields are only collected here; synchronizationBizModelDim
        // saves them.
        relationIdSet.forEach(c -> {
            Set<Long> dimCollect = new HashSet(16);
            if (collect.get(c) != null)
                dimCollect = collect.get(c);
            Set<Long> finalDimCollect = dimCollect;
            List<Long> filterDimCollect = dimIdSet.stream().filter(e -> !finalDimCollect.contains(e)).collect(Collectors.toList());
            //新增的关系模型关联字段
            filterDimCollect.forEach(dimId -> {

                DimensionBean dimensionBean = modelCache.getDimensionById(dimId);

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(),"epbs_relationmodelentity"));
                String type = "2";
                long entryId = GlobalIdUtil.genGlobalLongId();
                dynamicObject.set("id", entryId);
                dynamicObject.set("model", getModelId());
                dynamicObject.set("bizmodel", c);
                dynamicObject.set("number", dimensionBean.getNumber());
                dynamicObject.set("name", dimensionBean.getName());
                dynamicObject.set("type", type);
                dynamicObject.set("dimensionid", dimensionBean.getId());
                dynamicObject.set("ismustinput", false);
                dynamicObject.set("isconnect", true);

                dynamicObject.set("businessdomainid", mainId);
                relationDimRefList.add(dynamicObject);

            });
        });
    }

    private void createMuitlData(Set<Long> muitlIdSet, long dimId, DynamicObject dim, Long[] viewIds,
                                 List<DynamicObject> muitlDimRefList, Map<Long, Map<Long, List<Integer>>> muitlCollect) {
        // For each multidimensional model under the domain, builds a new reference that copies
        // this row's aggregation type and views and sets sourcedim to the dimension, with
        // createtype BUSINESSDIM.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        if (muitlIdSet.size() > 0) {//存在多维业务模型
            muitlIdSet.forEach(c -> {
                //获取业务内容源所在多维模型内的顺序
                Map<Long, List<Integer>> dimMap = muitlCollect.get(c);
                Integer dseq = 0;
                if (dimMap != null && dimMap.size() > 0) {
                    List<Integer> dseqList = dimMap.get(dimId);
                    if (dseqList != null && dseqList.size() > 0)
                        dseq = dseqList.get(0);
                }

                DynamicObject clone = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(),"epbs_dimmodelref"));

                /*多维模型对应的立方体中已存在该维度时，标记为已同步*/
                BizModelBean bizModelBean = modelCache.getBizModelById(c);
                DimensionBean dimensionBean = modelCache.getDimensionById(dimId);
                if (bizModelBean != null && dimensionBean != null) {
                    String cubenumber = bizModelBean.getCube();

                    //判断当前维度是否存在于立方体中
                    boolean exists = OlapServiceHelper.isExistDimension(cubenumber, getModelId(), dimensionBean.getNumber());
                    if (exists)
                        clone.set("issync", "1");
                }


                long newId = GlobalIdUtil.genGlobalLongId();
                clone.set("id", newId);
                clone.set("bizmodel", c);
                clone.set("sourcedim", dimId);
                clone.set("dimension", dimId);
                clone.set("model", getModelId());
                clone.set("aggoprttype", dim.getString("aggoprttype_l"));
                clone.set("dseq", dseq);
                clone.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
                DynamicObjectCollection cloneDimviews = clone.getDynamicObjectCollection("dimviews");
                cloneDimviews.clear();

                for (Long viewId : viewIds) {
                    DynamicObject viewRef = new DynamicObject(cloneDimviews.getDynamicObjectType());

                    viewRef.set("view", viewId);
                    cloneDimviews.add(viewRef);
                }
                muitlDimRefList.add(clone);
            });
        }
    }

    /**
     * 同步业务域所管理的所有业务模型的维度集合
     *
     * @param mainKey
     * @param mainId
     * @param dimRefList
     * @param dimIdSet
     * @param muitlIdSet
     * @param muitlDimRefList
     * @param relationIdSet
     * @param relationDimRefList
     */
    public void synchronizationBizModelDim(String mainKey, Long mainId, List<DynamicObject> dimRefList,
                                           Set<Long> dimIdSet, Set<Long> muitlIdSet, List<DynamicObject> muitlDimRefList, Set<Long> relationIdSet,
                                           List<DynamicObject> relationDimRefList) {
        String modelEntity = (String) this.getModel().getValue("modelentity");

        // The deletes and saves run in one call to TXUtils.required. The record's own references
        // are deleted and dimRefList is inserted; on a business model page only references with
        // sourcedim 0 are deleted, so those that came from the domain stay.
        TXUtils.required(txhandle -> {
            QFilter delFilter = new QFilter(mainKey, "=", mainId);
            if (!getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelEntity)) {
                delFilter = delFilter.and("sourcedim", "=", 0L);
            }
            DeleteServiceHelper.delete(
                    getMetaDataEntity(this.getView(),"epbs_dimmodelref"),
                    delFilter.toArray());

            SaveServiceHelper.save(dimRefList.toArray(new DynamicObject[0]));
            //当前为业务域时，同步其下所有业务模型的维度数据
            if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelEntity)) {

                // In the domain's models, references to grid dimensions are deleted and rebuilt
                // from muitlDimRefList. References whose dimension left the domain but which came
                // from it (sourcedim not 0) are turned into SELECTDIM with sourcedim 0, so they
                // stay in the model as its own choices.
                if (muitlIdSet.size() > 0) {
                    //删除业务域下多维模型中与业务域相同维度的关联字段，再按业务域重新生成
                    DeleteServiceHelper.delete(getMetaDataEntity(this.getView(),"epbs_dimmodelref"),
                            new QFilter("bizmodel.businessdomainid", "=", mainId).and("dimension", "in", dimIdSet).toArray());

                    SaveServiceHelper.save(muitlDimRefList.toArray(new DynamicObject[0]));

                    Set<Long> sourcedimSet = QueryServiceHelper.query(getMetaDataEntity(this.getView(),"epbs_dimmodelref"),
                            "id",
                            new QFilter("bizmodel.businessdomainid", "=", mainId)
                                    .and("dimension", "not in", dimIdSet)
                                    .and("sourcedim", "!=", 0L).toArray()).stream()
                            .map(c -> c.getLong("id"))
                            .collect(Collectors.toSet());

                    Object[] array = sourcedimSet.toArray();
                    if (array.length > 0) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getMetaDataEntity(this.getView(),"epbs_dimmodelref"));
                        DynamicObject[] tempObjs = BusinessDataServiceHelper.load(array, dataEntityType);
                        if (tempObjs != null) {
                            for (DynamicObject tempObj : tempObjs) {
                                tempObj.set("sourcedim", 0);
                                tempObj.set("createtype", BizModelCreateTypeEnum.SELECTDIM.getValue());
                            }
                            SaveServiceHelper.save(tempObjs);
                        }
                    }
                }

                // New relation fields are saved before fields for dimensions no longer in the grid
                // are deleted. Every new field uses a grid dimension, so the delete cannot remove
                // it.
                if (relationIdSet.size() > 0) {
                    //对关系模型数据进行保存
                    SaveServiceHelper.save(relationDimRefList.toArray(new DynamicObject[0]));
                    DeleteServiceHelper.delete(getMetaDataEntity(this.getView(),"epbs_relationmodelentity"),
                            new QFilter("businessdomainid", "=", mainId).and("dimensionid", "not in", dimIdSet).toArray());
                }

            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("dim_add".equals(actionId)) {
            // The dialog returns "dimension", "type", and either "dimviewId" (type "1") or a
            // "dimview" collection. A null result, for example when the dialog is cancelled,
            // changes nothing.
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Long dimensionId = (Long) returnData.get("dimension");
                //判断页面上是否包含重复的维度
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
                // A dimension already in the grid is refused, so each dimension appears at most
                // once.
                for (DynamicObject dynamicObject : entryEntity) {
                    if (Objects.equals(dimensionId, dynamicObject.getLong("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该维度已选，不允许选择相同的维度。",
                                "BizModelDomainFormPlugin_22", "epm-epbs-formplugin", new Object[0]));
                        return;
                    }
                }

                DynamicObject dimension = QueryServiceHelper.queryOne(getMetaDataEntity(this.getView(),"epbs_dimension"), "id,number,name,description,dtypeid.name,dtypeid.shortnumber,dtypeid.type",
                        new QFilter("id", "=", dimensionId).toArray());
                String type = returnData.get("type").toString();

                //当导入类型的维度时 将该维度放入临时缓存集合中
                if ("1".equals(type)) {
                    setDimTmpId(dimensionId);
                }

                int row = this.getModel().createNewEntryRow("dimlist");

                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", row);

                entryRowEntity.set("id", dimension.getLong("id"));
                entryRowEntity.set("dimnumber_l", dimension.getString("number"));
                entryRowEntity.set("dimname_l", dimension.getString("name"));
                entryRowEntity.set("dimdescription_l", dimension.getString("description"));
                // The new row gets changetype "2" so refresh and close ask before dropping it, and
                // its aggregation type starts at "3".
                entryRowEntity.set("changetype", "2");
                entryRowEntity.set("createtype_l", type);
                entryRowEntity.set("dimtype_l", dimension.get("dtypeid.name") + "(" + dimension.getString("dtypeid.shortnumber") + ")");
                entryRowEntity.set("dimtypevalue_l", dimension.get("dtypeid.type"));
                if ("1".equals(type))
                    entryRowEntity.set("dimview_l", returnData.get("dimviewId").toString());
                else {
                    DynamicObjectCollection dimviews = (DynamicObjectCollection) returnData.get("dimview");
                    entryRowEntity.set("dimview_l", this.getViewIdStr(dimviews));
                }
                entryRowEntity.set("aggoprttype_l", "3");
                this.getView().updateView("dimlist");
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("dimlist");
                // The new row is clicked and selected so the side panel shows it at once.
                entryGrid.entryRowClick(row);
                entryGrid.selectRows(row);
                this.setDimInfo();
            }
        } else if("showDoWdKu_close".equals(actionId)){
            checkDimRefChanged(false, false);
        }
    }


    /*新增维度进临时缓存中*/
    private void setDimTmpId(Long dimensionId) {
        // Appends the id to the JSON list in WD_ID_TEMP, creating the list on first use; the same
        // id can be added more than once.
        String jsonString;
        String strWdId = this.getPageCache().get(WD_ID_TEMP);
        List<Long> dimMapList;
        if(StringUtils.isNotBlank(strWdId)){
            dimMapList = SerializationUtils.fromJsonString(strWdId, List.class);
            dimMapList.add(dimensionId);
            jsonString = SerializationUtils.toJsonString(dimMapList);
            this.getPageCache().put(WD_ID_TEMP, jsonString);
        }else{
            dimMapList = Lists.newArrayListWithExpectedSize(16);
            dimMapList.add(dimensionId);
            jsonString = SerializationUtils.toJsonString(dimMapList);
            this.getPageCache().put(WD_ID_TEMP, jsonString);
        }

    }


    /*判断是否是临时维度，通过ID进行判断*/
    private Boolean checkDimTmpId(Long dimensionId) {
        // True only when WD_ID_TEMP exists and its list contains the id.
        Boolean flag = false;
        String strWdId = this.getPageCache().get(WD_ID_TEMP);
        if(StringUtils.isNotBlank(strWdId)){
            List<Long> dimMapList = SerializationUtils.fromJsonString(strWdId, List.class);
            if (dimMapList.contains(dimensionId)) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only the "dimlist" grid refreshes the side panel.
        String entryGridKey = ((EntryGrid) evt.getSource()).getKey();
        if ("dimlist".equals(entryGridKey)) {
            setDimInfo();
        }
    }

    private void setDimInfo() {
        // Copies the current row into the side panel between beginInit and endInit, enabling the
        // view and aggregation fields. The aggregation field is disabled when getAggoprttypeEnable
        // finds cube data for the dimension. With no current row, the panel is cleared and the
        // fields are disabled.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
        this.getModel().beginInit();
        if (entryRowEntity != null) {
            Object dimensionNum = entryRowEntity.get("dimnumber_l");
            Object dimensionId = entryRowEntity.get("id");
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"dimview", "aggoprttype"});
            this.getView().setVisible(false, new String[]{"tipap"});
            this.getView().setVisible(true, new String[]{"baseinfoap"});
            this.getModel().setValue("dimnumber", dimensionNum);
            this.getModel().setValue("dimname", entryRowEntity.get("dimname_l"));
            this.getModel().setValue("dimdescription", entryRowEntity.get("dimdescription_l"));
            this.getModel().setValue("dimid", dimensionId);
            this.getModel().setValue("aggoprttype", entryRowEntity.get("aggoprttype_l"));
            String dimviewStr = entryRowEntity.getString("dimview_l");
            Long[] viewIds = getViewIds(dimviewStr);
            this.getModel().setValue("dimview", viewIds);
            this.getView().setEnable(Boolean.valueOf(!this.getAggoprttypeEnable(dimensionNum.toString(),
                            Long.valueOf(Long.parseLong(dimensionId.toString())), viewIds, entryRowEntity.getString("source_l"))),
                    new String[]{"aggoprttype"});



            // Called for its side effects: it sets whether the name is editable and whether the
            // view panel is shown.
            this.checkDimNameView(entryRowEntity.getLong("id"));
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"dimview", "aggoprttype"});
            this.getView().setVisible(false, new String[]{"baseinfoap"});
            this.getView().setVisible(true, new String[]{"tipap"});
            this.getModel().setValue("dimnumber", null);
            this.getModel().setValue("dimname", null);
            this.getModel().setValue("dimdescription", null);
            this.getModel().setValue("dimid", null);
            this.getModel().setValue("dimview" , null);
            this.getModel().setValue("aggoprttype", null);
        }
        this.getModel().endInit();
        this.getView().updateView("splitpanel_right");
    }

    /**
     * 判断是否存在重分类、数据
     *
     * @param dimensionNum
     * @param dimensionId
     * @param viewIds
     * @param source
     * @return
     */
    public boolean getAggoprttypeEnable(String dimensionNum, Long dimensionId, Long[] viewIds, String source) {
        // Returns true when cube data already exists for the dimension. For a business domain,
        // each model reference to it under the domain is checked with that model's cube and that
        // reference's own views (which replace the viewIds argument), stopping at the first hit.
        // For a business model, the page's cube number and the given views are used, and rows with
        // source "1" are not checked.
        String modelentity = (String) this.getModel().getValue("modelentity");
        boolean flag = false;
        if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity)) {
            String idData = this.getPageCache().get(ID_CACHE);
            Long id = this.getId();
            if (!StringUtils.isBlank(idData))
                id = Long.parseLong(idData);

            //存在重分类
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(),"epbs_dimmodelref"),
                    "bizmodel,dimviews.view", new QFilter("bizmodel.businessdomainid", "=", id)
                            .and("dimension.id", "=", dimensionId).toArray(), "dseq");

            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (int i = 0; i < dynamicObjects.length; i++) {
                    DynamicObject dynamicObject = dynamicObjects[i];
                    Long bizmodelId = dynamicObject.getLong("bizmodel.id");
                    BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
                    if (bizModelBean != null) {
                        Object cubeNum = bizModelBean.getCube();
                        List<Long> dimviews = dynamicObject.getDynamicObjectCollection("dimviews").stream().map((o) -> o.getLong("view.id")).collect(Collectors.toList());
                        viewIds = dimviews.toArray(new Long[dimviews.size()]);
                        flag = hasOlapData(cubeNum, dimensionNum, dimensionId, viewIds);
                    }
                    if (flag)
                        return flag;
                }
            }
        } else {
            //存在数据
            Object cubeNum = this.getModel().getValue("cubenumber");
            //判断是否是导入 成员  不是导入的成员 才校验是否存在数据
            if (!"1".equals(source)) {
                flag = hasOlapData(cubeNum, dimensionNum, dimensionId, viewIds);
            }
        }
        return flag;
    }

    public boolean hasOlapData(Object cubeNum, String dimensionNum, Long dimensionId, Long[] viewIds) {
        // Counts the dimension's members in the given views in its member tree entity. Above 15000
        // members the numbers are checked in parallel pages by executorThread; otherwise all
        // numbers go to one cube query. A blank or missing cube, or no members, gives false.
        boolean flag = false;
        Integer interval = 15000;
        int totalNumber=0;
        //存在数据
        if (!ObjectUtils.isEmpty(cubeNum) && OlapServiceHelper.isExistCube(cubeNum.toString(), getModelId())) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(dimensionId);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("dimension.id", "=", dimensionId);
            qfBuilder.add("view", "in", viewIds);

            DynamicObject totalObject = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity(memberTreemodel), "count(1) as totalNumber", qfBuilder.toArray());
            if(!Objects.isNull(totalObject)){
                totalNumber = totalObject.getInt("totalNumber");
            }
            if(totalNumber > 0 && totalNumber > interval){
                flag = executorThread(interval, totalNumber, modelCache, memberTreemodel, qfBuilder, cubeNum, dimensionNum);
            }else{
                List<String> memberNum = QueryServiceHelper.query(modelCache.getMetaDataEntity(memberTreemodel),
                                "number", qfBuilder.toArray(), "").stream()
                        .map(c -> c.getString("number"))
                        .collect(Collectors.toList());
                if (memberNum != null && memberNum.size()>0) {
                    //判断该维度是否存在数据
                    flag = OlapServiceHelper.hasOlapData(cubeNum.toString(), memberNum, dimensionNum, getModelId());
                }
            }
        }
        return flag;
    }

    private boolean executorThread(Integer interval,int totalNumber,EpbsModelCache modelCache,String memberTreemodel,QFBuilder qfBuilder,Object cubeNum,String dimensionNum) {
        // Splits the members into count pages of interval rows, rounding up; for example 40000
        // members at 15000 give 40000/15000 = 2 with a remainder, so 3 pages.
        boolean flag = false;
        int count=1;
        if(totalNumber > interval){
            count=totalNumber%interval>0?totalNumber/interval+1:totalNumber/interval;
        }
        // 多个线程并发写入结果，需使用线程安全的列表
        List<Boolean> result = Collections.synchronizedList(new ArrayList<>(count));
        CountDownLatch latch=new CountDownLatch(count);

        for(int i=0;i<count;i++){ //分批查询
            // Copies the loop index into a local that the lambda can capture.
            int page=i;
            EpbsThreadPools.commonExecute(() -> {
                try {
                    List<String> memberNum = Arrays.stream(
                            BusinessDataServiceHelper.load(modelCache.getMetaDataEntity(memberTreemodel),
                            "number,aggoprt",
                            qfBuilder.toArray(),"",page,interval))
                                    .map(c -> c.getString("number"))
                                    .collect(Collectors.toList());
                    if (memberNum != null && memberNum.size()>0) {
                        //判断该维度是否存在数据
                        result.add(OlapServiceHelper.hasOlapData(cubeNum.toString(), memberNum, dimensionNum, getModelId()));
                    }
                }catch (Exception e){
                    logger.error("BizModelDomainFormPlugin.executorThread execute  Interrupted", e);
                }finally {
                    // Counting down in finally means a failed page still releases the wait, and
                    // await cannot hang on it.
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
            // True when any page reported data; a page with no members or an exception adds
            // nothing.
            if(result.contains(true)){
                flag = true;
            }
        } catch (InterruptedException e) {
            logger.error("BizModelDomainFormPlugin.syncDimAndmember execute  Interrupted", e);
        }
        return flag;
    }


    private void setRowData(String field) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
        if (entryRowEntity != null) {
            // For views, the multi-select ids (fbasedataid_id) become a comma string through a
            // HashSet, so duplicates drop and order is not kept. Other fields are copied as they
            // are into the matching "_l" column. Either way the row is marked changetype "2".
            if ("dimview".equals(field)) {
                DynamicObjectCollection viewList = (DynamicObjectCollection) this.getModel().getValue(field);
                Set<String> viewIds = viewList.stream().map((o) -> {
                    return o.getString("fbasedataid_id");
                }).collect(Collectors.toSet());
                String viewStr = String.join(",", viewIds);
                this.getModel().setValue(field + "_l", viewStr, entryCurrentRowIndex);

            } else {
                this.getModel().setValue(field + "_l", this.getModel().getValue(field), entryCurrentRowIndex);
            }
            this.getModel().setValue("changetype", "2", entryCurrentRowIndex);

        }
    }

    String getViewIdStr(DynamicObjectCollection dimviews) {
        // Turns the dialog's view collection into the same comma-joined id string that setRowData
        // builds.
        Set<String> viewIds = dimviews.stream().map((o) -> {
            return o.getString("fbasedataid_id");
        }).collect(Collectors.toSet());
        return String.join(",", viewIds);
    }

    protected Long[] getViewIds(String dimviewStr) {
        // Blank input gives an empty array; otherwise each comma-separated part is parsed as a
        // long, so "11,12" gives [11, 12] and a non-numeric part throws NumberFormatException.
        if (StringUtils.isBlank(dimviewStr)) {
            return new Long[0];
        }
        String[] dimviews = dimviewStr.split(",");
        return Arrays.stream(dimviews).map(Long::parseLong).toArray(Long[]::new);
    }

    public void cacheViews(@NotNull IPageCache pageCache, Map<Long, List<String>> selectDatas,String keyCache) {
        // Serializes to JSON, gzips, then base64-encodes; a null or empty map removes the key
        // instead, so no stale value is left.
        if (selectDatas != null && !selectDatas.isEmpty()) {
            pageCache.put(keyCache, SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectDatas))));
        } else {
            pageCache.remove(keyCache);
        }
    }

    LinkedHashMap<Long, List<String>> getViewsFromCache(@NotNull IPageCache pageCache,String keyCache) {
        LinkedHashMap<Long, List<String>> selectDatas;
        // Reverses cacheViews; a missing or empty entry gives an empty map.
        String _cacheStr = pageCache.get(keyCache);
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[])SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else
            selectDatas = new LinkedHashMap();
        return selectDatas;
    }


    /**
     * 检查多维模型 ：1、没有两个维度类型都一样的字段 2、 维度名称不为空 3、维度视图不为空，若是导入的维度，若已经被关系模型或业务域参照走也不能删除 和 取消勾选。
     *
     * @return 空字符串代表成功
     */
    public String checkDim() {
        String str = "";

        String modelentity = (String) this.getModel().getValue("modelentity");
        //判断新增 业务模型 业务域
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        if (entryEntity != null && entryEntity.size() > 0) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            // Tracks types already seen. Types in BizModelServiceHelper.excludeDimList may repeat,
            // while any other type seen twice fails at once, for example a second dimension of the
            // same year type.
            List dimtypeList = new ArrayList(16);
            for (DynamicObject dim : entryEntity) {
                long dimensionId = dim.getLong("id");
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
                String type = dimType.getType();

            /*维度类型 不能为 主体、自定义 以外都只允许由一个*/

                if (!BizModelServiceHelper.excludeDimList.contains(type)) {
                    if (dimtypeList.contains(type)) {
                        if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity)) {
                            str = ResManager.loadKDString("业务模型只有“主体、自定义”维度类型的维度允许有多个，其它维度类型的维度只允许有一个，请检查。",
                                    "BizModelDomainFormPlugin_12",
                                    "epm-epbs-formplugin");
                        } else {
                            str = ResManager.loadKDString("多维模型只有“主体、自定义”维度类型的维度允许有多个，其它维度类型的维度只允许有一个，请检查。",
                                    "BizModelDomainFormPlugin_13",
                                    "epm-epbs-formplugin");
                        }
                        return str;
                    } else {
                        dimtypeList.add(type);
                    }
                }

                // 维度名称不能为空
                String dimnameStr = dim.getString("dimname_l");
                if (StringUtils.isBlank(dimnameStr)) {
                    return String.format(ResManager.loadKDString("维度%s的名称为空，请检查。",
                            "BizModelDomainFormPlugin_14",
                            "epm-epbs-formplugin"), dim.getString("dimnumber_l"));

                }

                String dimviewStr = dim.getString("dimview_l");
                if (StringUtils.isBlank(dimviewStr)) {
                    return String.format(ResManager.loadKDString("维度%s的视图为空，请检查。",
                            "BizModelDomainFormPlugin_15",
                            "epm-epbs-formplugin"), dim.getString("dimnumber_l"));
                }
                // Resolved again for each row, with ID_CACHE taking precedence over the show
                // parameter.
                String idData = this.getPageCache().get(ID_CACHE);
                Long id = this.getId();
                if (!StringUtils.isBlank(idData))
                    id = Long.parseLong(idData);
                // A business model passes its cube number and 0 as domain id; a business domain
                // passes an empty cube number and its own id.
                Object cubenumber = "";
                //多维模型-读多维立方的立方编码，业务域不会有立方，传0值
                Long businessdomainid = 0L;
                if (!getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity))
                    cubenumber = this.getModel().getValue("cubenumber");
                else
                    businessdomainid = id;
                boolean existCube = BizModelServiceHelper.isExistCube(cubenumber, businessdomainid, getModelId(),getMetaDataEntity(this.getView(),"epbs_bizmodel"));

                String sourceL = dim.getString("source_l");
                // Only rows with source_l "2", the default dimensions added by addLackDimListData,
                // are checked for cube reclassification, and only when a cube exists.
                if (existCube && "2".equals(sourceL)) {
                    //查询 立方体 查询此业务模型 是否被重分类过
                    str = BizModelServiceHelper.checkExistCubeTypeList(0L, dimensionId, getModelId());
                    if (!StringUtils.isBlank(str)) {
                        return str;
                    }
                }

                // 检查 是否删除了维度被其他所使用
                String returnStr = getRefCheck(modelentity, dim, dimensionId, id);
                if (!StringUtils.isBlank(returnStr)) return returnStr;


            }
        }
        return str;
    }

    /**
     * 检查 业务域是否存在关联业务模型
     *
     * @param modelentity
     * @param dim
     * @param dimensionId
     * @param id
     * @return
     */
    private String getRefCheck(String modelentity, DynamicObject dim, long dimensionId, Long id) {
        // Runs only for a business domain, so a business model always gets "". Three checks run in
        // order and the first non-blank message is returned: use by relation models, use by
        // multidimensional models, and dimension-type conflicts in multidimensional models.
        String returnStr = "";
        if (getMetaDataEntity(this.getView(),"epbs_businessdomain").equals(modelentity)) {
            String dimviewStr = dim.getString("dimview_l");
            String[] dimviews = dimviewStr.split(",");
            Set<String> viewSet = Arrays.stream(dimviews).collect(Collectors.toSet());


            /*判断是否存在关系模型 管理*/
            returnStr = BizModelServiceHelper.checkRelationNumber(id, getMetaDataEntity(this.getView(),"epbs_relationmodelentity"),
                    getMetaDataEntity(this.getView(),"epbs_dimension"), dimensionId);

            if (!StringUtils.isBlank(returnStr)) return returnStr;

            /*判断业务模型 是否被多维模型 引用 */
            returnStr = BizModelServiceHelper.checkMuitlBizModelData(id, getModelId(), String.valueOf(dimensionId), viewSet,
                    getMetaDataEntity(this.getView(),"epbs_dimmodelref"));
            if (!StringUtils.isBlank(returnStr)) return returnStr;

            /*判断多维模型 是否被其他多维模型 使用相同维度类型*/
            returnStr = BizModelServiceHelper.checkDimTypeData(id, getModelId(), String.valueOf(dimensionId), viewSet,
                    getMetaDataEntity(this.getView(),"epbs_dimmodelref"));
            if (!StringUtils.isBlank(returnStr)) return returnStr;
        }
        return returnStr;
    }

    void lockOrUnlockView(boolean flag) {
        // True disables the header panels and the add, move and save buttons for an enabled
        // record; false enables them again.
        if (flag) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"fieldsetpanelap", "baseinfoap",
                    "dim_add", "advconbaritemap2", "advconbaritemap3", "advconbaritemap4","btn_multisave",
                    "saveenablemulti","btn_enable"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"fieldsetpanelap", "baseinfoap",
                    "dim_add", "advconbaritemap2", "advconbaritemap3", "advconbaritemap4","btn_multisave",
                    "saveenablemulti","btn_enable"});
        }
    }


    /**
     * @param cacheName
     * @param dimList
     */
    public void createLackDimList(String cacheName, List<String> dimList) {
        // Adds missing defaults when the cached type count differs from the required count; for
        // example three required types with two cached adds the missing one.
        String dimtypeCacheStr = this.getPageCache().get(cacheName);
        List<String> dimtypeList = new ArrayList(4);
        if (!StringUtils.isBlank(dimtypeCacheStr))
            dimtypeList = Arrays.asList(dimtypeCacheStr.split(","));

        //判断是否存在缺失的默认维度
        if (dimList.size() != dimtypeList.size())
            this.addLackDimListData(dimtypeList, dimList);
    }

    public void addLackDimListData(List<String> dimtypeList, List<String> dimList) {
        // Finds the required types not yet present, maps each to its default dimension number, and
        // appends the model's matching dimensions as rows. These rows get source_l "2",
        // aggregation type "3" and the default view when it has a non-zero id; their changetype is
        // not set, so they do not count as unsaved changes.
        List<String> numberList = new ArrayList();
        if (dimList.size() == 0)
            return;
        List<String> collect = dimList.stream().filter(c -> !dimtypeList.contains(c)).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(collect)) {
            collect.stream().forEach(c -> {
                String number = DefaultDimensionEnum.getNumberByType(c);
                numberList.add(number);
            });

            if (numberList.size() > 0) {
                DynamicObject[] dimRefs = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(),"epbs_dimension"), "id,name,number"
                        , new QFilter("model", "=", getModelId())
                                .and(new QFilter("number", "in", numberList)).toArray());
                if (dimRefs != null && dimRefs.length > 0) {

                    // Same append pattern as setDimListData: new rows start at the old row count.
                    int sourceSize = this.getModel().getEntryEntity("dimlist") == null ? 0 : this.getModel().getEntryEntity("dimlist").size();
                    //批量创建新行
                    this.getModel().batchCreateNewEntryRow("dimlist", dimRefs.length);
                    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");


                    for (int i = 0; i < dimRefs.length; i++) {
                        DynamicObject dimRef = dimRefs[i];
                        DynamicObject entry = dynamicObjects.get(sourceSize + i);

                        Long dimensionId = dimRef.getLong("id");

                        entry.set("id", dimensionId);
                        entry.set("dimnumber_l", dimRef.get("number"));
                        entry.set("dimname_l", dimRef.get("name"));

                        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
                        DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
                        ViewBean defaultView = modelCache.getDefaultView(dimensionId);
                        entry.set("dimtype_l", dimType.getNameString() + "(" + dimType.getShortNumber() + ")");
                        entry.set("dimtypevalue_l", dimType.getType());
                        entry.set("dimdescription_l", dimensionBean.getDesc());
                        entry.set("source_l", "2");
                        entry.set("aggoprttype_l", "3");
                        if (defaultView != null) {
                            Long viewId = defaultView.getId();
                            if (viewId != 0L) {
                                entry.set("dimview_l", viewId.toString());
                            }
                        }
                    }
                }

                this.getView().updateView("dimlist");
            }
        }
    }

    public Set containerDefaultDim(List<String> dimList) {
        // Returns the type names of required types missing from the grid. When every required type
        // is found, the loop returns the still-empty set early; for example entity and period
        // present with the fiscal year type missing gives a set holding only the fiscal year
        // type's name.
        Set<String> resultSet = new HashSet(4);
        Set<String> resultNameSet = new HashSet(4);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());

        for (DynamicObject dim : entryEntity) {
            long dimensionId = dim.getLong("id");
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
            String type = dimType.getType();

            if (dimList.contains(type)) {
                resultSet.add(type);
            }
            //主体、财年、期间均存在则 直接结束
            if (resultSet.size() == dimList.size()) {
                return resultNameSet;
            }
        }
        if (resultSet.size() != dimList.size()) {
            List collect = dimList.stream().filter(c -> !resultSet.contains(c)).collect(Collectors.toList());
            collect.stream().forEach(c -> {
                // The type value is used as the DefaultDimensionEnum constant name to get its
                // display name.
                resultNameSet.add(DefaultDimensionEnum.valueOf((String) c).getTypeName());

            });
        }

        return resultNameSet;
    }


    /**
     * 判断维度是否在页面的修改权限
     *
     * @param dimId
     */
    public Boolean checkDimNameView(Long dimId) {
        // Disables the name field first, then enables it and returns true when the dimension was
        // imported in this session or its refid equals this record's id. For example, refid 1001
        // on record 1001 is editable, and refid 0 on a dimension not imported here is not. It also
        // shows or hides the view panel by the dimension type's isShowView. Without a model cache
        // it returns false.
        Boolean flag = false;
        String idData = this.getPageCache().get(ID_CACHE);
        Long id = this.getId();
        if (!StringUtils.isBlank(idData))
            id = Long.parseLong(idData);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        getView().setEnable(Boolean.valueOf(false), new String[]{"dimname"});
        if (modelCache != null) {
            DimensionBean dimension = modelCache.getDimensionById(dimId);
            if (dimension == null || !checkDimTmpId(dimension.getId())) {
                if (dimension != null && dimension.getRefId() != 0L) {
                    if (id.equals(dimension.getRefId())) {
                        getView().setEnable(Boolean.valueOf(true), new String[]{"dimname"});
                        flag = true;
                    }
                } else {
                    getView().setEnable(Boolean.valueOf(false), new String[]{"dimname"});
                }
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[]{"dimname"});
                flag = true;
            }
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimId);

            if (!dimType.isShowView()) {
                this.getView().setVisible(false, new String[]{"flexpanelap11"});
            } else {
                this.getView().setVisible(true, new String[]{"flexpanelap11"});
            }
        }
        return flag;
    }

    protected void click_moveUp(EventObject evt) {

        EntryGrid entryGrid = (EntryGrid) this.getControl("dimlist");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                // A row already first gives a tip and clears the flag so moved rows are not marked
                // changed; the return inside the lambda ends only that element's check, and the
                // move is still requested.
                AtomicBoolean flag = new AtomicBoolean(true);
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移",
                                "BizModelDomainFormPlugin_17", "epm-epbs-formplugin"));
                        flag.set(false);
                        return;
                    }
                });
                this.getModel().moveEntryRowsUp("dimlist", rows);
                if(flag.get()) {
                    moveSetChange(entryGrid);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度。",
                        "BizModelDomainFormPlugin_16",
                        "epm-epbs-formplugin"));
            }
        }
    }

    protected void click_moveDown(EventObject evt) {

        EntryGrid entryGrid = (EntryGrid) this.getControl("dimlist");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {

                AtomicBoolean flag = new AtomicBoolean(true);
                // The last valid index is the row count minus one; a selected row there gives the
                // tip and clears the flag.
                int count = this.getModel().getEntryRowCount("dimlist");
                Arrays.stream(rows).forEach(rowIndex -> {

                    if (rowIndex == count - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移。",
                                "BizModelDomainFormPlugin_18", "epm-epbs-formplugin"));
                        flag.set(false);
                        return;
                    }

                });
                this.getModel().moveEntryRowsDown("dimlist", rows);
                if(flag.get()) {
                    moveSetChange(entryGrid);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度。",
                        "BizModelDomainFormPlugin_16",
                        "epm-epbs-formplugin"));
            }
        }
    }

    private void moveSetChange(EntryGrid entryGrid) {
        // Sets changetype "2" on the rows the grid reports as selected after the move.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null) {
            for (int selectRow : selectRows) {
                this.getModel().setValue("changetype", "2", selectRow);
            }
        }
    }
}
