/*
 * Drives the editor for one relation model: a header (number, name, uniqueness ids, cube number,
 * enable state), a grid of field rows (dimlist), and, for the selected row, a grid of chosen
 * dimension members. Working state lives in the page cache between requests: the saved model id, a
 * compressed map from row id to [number, name, marker], per-row member lists, and comma-joined
 * sets of deleted ids and used numbers. createDimData rebuilds the grid from storage, edits in the
 * detail panel are copied back to the current row by setRowData, and a save is validated in
 * beforeDoOperation before afterDoOperation writes header and rows in one transaction and reloads.
 * Enabling builds the table through the ER helper and then locks the view.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErResponse;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.RelationFieldBean;
import kd.epm.epbs.common.model.bean.RelationFieldDimsBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

import org.jetbrains.annotations.NotNull;

/**
 * 关系模型编辑页面
 */
public abstract class BizModelRelationFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener,
        RowClickEventListener, HyperLinkClickListener, IMetaDataEntity {
    /**
     * Toolbar keys and confirm ids; BTN_ENABLE is handled both as a toolbar item and as a confirm
     * id, while CONFIRM_BTN_ENABLE marks the confirm whose Yes saves the edits before enabling.
     */
    public static final String BTN_ENABLE = "btn_enable";
    public static final String CONFIRM_BTN_ENABLE = "confirm_btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    /**
     * Page-cache key for the saved model id as decimal text; once set, it overrides the id passed
     * in the show parameters, so later saves on this page update the record instead of inserting a
     * new one.
     */
    public static final String ID_CACHE = "id_cache";
    /**
     * Both keys are written together by saveUniqueCache: the JSON row snapshot from createDimMap
     * and the uniquecheckvalue at that moment; showPriorityEdit and lockOrUnlockView read the pair
     * back.
     */
    public static final String SAVE_ID_CACHE = "save_id_cache";
    public static final String SAVE_UNIQ_ID_CACHE = "save_uniq_id_cache";
    /**
     * Key for the compressed map from row id to [number, name, marker]; this code writes marker
     * "1" for rows read from storage and "2" for rows created on the page.
     */
    public static final String DATA_CACHE = "data_cache";
    /**
     * DELETE_CACHE holds comma-joined ids of removed rows, deleted from storage at the next
     * saveDimList; NUMBER_CACHE holds comma-joined row numbers used by checkNumber.
     */
    public static final String DELETE_CACHE = "delete_cache";
    public static final String NUMBER_CACHE = "number_cache";
    /**
     * Read in the row-delete path as a compressed map whose keys are uniqueness ids;
     * propertyChanged blanks it when uniquecheck is cleared, which switches that recomputation
     * off.
     */
    public static final String PRIORITY_CACHE = "priority_cache";
    /**
     * Compressed map from row id to member rows, each a six-column list [member id, name, number,
     * view id, view name, scope].
     */
    public static final String MEMBER_CACHE = "member_cache";
    /**
     * Key of the member grid that shows the members of the current field row.
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * Attaches this form as the pre-F7 filter for four pickers, as row-click listener for both
     * grids, as hyperlink listener on dimlist (its dimtable_l column opens detail pages), and as
     * click listener for the member buttons and toolbar; the handlers below only receive events
     * from controls registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit bizmodel = this.getControl("bizmodel");
        bizmodel.addBeforeF7SelectListener(this);
        BasedataEdit dimensionref = this.getControl("dimensionref");
        dimensionref.addBeforeF7SelectListener(this);
        BasedataEdit basedata = this.getControl("basedata");
        basedata.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getControl("dimlist");
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);

        EntryGrid viewnameGrid = this.getControl(ENTRYENTITY);
        viewnameGrid.addRowClickListener(this);

        addClickListeners("addmember", "delmember", "uniquecheck");
        addItemClickListeners("toolbarap");
    }


    /**
     * Hides both status panels until lockOrUnlockView chooses one, builds the grid, then clears
     * the dirty flag because creating rows changes the model; without that a freshly opened page
     * would count as modified. The uniqueness snapshot is taken after the rows exist.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "disableflex", "enableflex");
        createDimData();
        this.getModel().setDataChanged(false);
        saveUniqueCache();
    }

    /**
     * Rebuilds the field grid; it also runs after every save and on refresh, so it first empties
     * dimlist. Rows come in two batches: business-domain defaults not yet stored, then the stored
     * fields of the model ordered by dseq.
     */
    private void createDimData() {
        this.getModel().deleteEntryData("dimlist");
        // ID_CACHE is read before getId is written into it, and a non-blank cached value wins: a
        // page opened as new (id 0) and then saved keeps the saved id here, so a refresh reloads
        // that model instead of an empty one.
        String idData = this.getPageCache().get(ID_CACHE);
        Long id = getId();
        if (id != 0) {
            //设置主键id
            this.getPageCache().put(ID_CACHE, String.valueOf(id));
        }
        if (!StringUtils.isBlank(idData)) {
            id = Long.parseLong(idData);
        }
        //业务域id获取
        Long businessdomainid = getBusinessdomainid();
        //业务域维度
        if (businessdomainid != 0L) {
            //load->默认业务域维度
            DynamicObject[] dimRefs = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_dimmodelref"), "dimension", new QFilter("businessdomain", "=", businessdomainid).toArray());
            //entry->默认业务域维度
            setDefaultDimListData(dimRefs, id);
        }
        // Header values come from the entity named by the form's modelentity field; the stored
        // fields are then loaded with their member sub-rows and appended after any default rows
        // already added.
        if (id != 0) {
            String modelentity = (String) getModel().getValue("modelentity");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, getMetaDataEntity(this.getView(), modelentity), "model,number,name,uniquecheck,cubenumber,enable");
            this.getModel().setValue("number", dynamicObject.get("number"));
            this.getModel().setValue("name", dynamicObject.get("name"));
            this.getModel().setValue("uniquecheckvalue", dynamicObject.get("uniquecheck"));
            this.getModel().setValue("cubenumber", dynamicObject.get("cubenumber"));
            this.getModel().setValue("enable", dynamicObject.get("enable"));

            //获取数据
            DynamicObject[] memberRefs = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"), "id,"
                            + "number" + "," + "name" + "," + "description" + ","
                            + "type" + "," + "dimensionid" + ","
                            + "selectmodelid" + "," + "businessdomainid" + "," + "basedataid" + ","
                            + "ismustinput" + "," + "isconnect" + "," + "datatye" + ","
                            + "dimmembers" + "." + "memberid" + ","
                            + "dimmembers" + "." + "scope" + ","
                            + "dimmembers" + "." + "view" + ","
                            + "isenable",
                    new QFilter("bizmodel", "=", id).toArray(), "dseq");
            //构建维度成员列表缓存
            setDimlistData(memberRefs);
            //设置视图
            lockOrUnlockView();
            // The snapshot is retaken here because the loaded rows and uniqueness ids now describe
            // the stored state.
            saveUniqueCache();
        }
        this.getView().updateView("dimlist");
        //隐藏容器
        this.getView().setVisible(false, "baseinfoap", "modelflexpanelap", "basedata", "datatye");
        BizModelServiceHelper.setPriorityValue(this, "uniquecheckvalue");
        BizModelServiceHelper.setPriorityText(this, "uniquecheck", false);
        //按钮是否可用
        setBtnEable();
    }

    /**
     * 生成默认的业务域的维度并缓存下
     *
     * @param dimRefs
     * @param id
     */
    public void setDefaultDimListData(DynamicObject[] dimRefs, Object id) {
        //维度数据
        List<DynamicObject> listData = Arrays.asList(dimRefs);
        // Appends one row per default business-domain dimension. When an id is given, dimensions
        // already stored as fields of that model for the same business domain are filtered out
        // first, and if none remain nothing is added, so repeated loads do not duplicate them.
        // Example: the domain lists dims 10, 11 and 12 and the model already stores 11; rows are
        // added for 10 and 12 only.
        if (listData != null && listData.size() > 0) {
            if (null != id) {
                //查询业务域的模型下的所有维度
                List<Long> collect = Arrays.stream(BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"),
                                "dimensionid", new QFilter("bizmodel", "=", id)
                                        .and(new QFilter("businessdomainid", "=", getBusinessdomainid())).toArray()))
                        .map(e -> e.getLong("dimensionid.id")).collect(Collectors.toList());
                listData = Arrays.stream(dimRefs).filter(c -> !collect.contains(c.getLong("dimension.id"))).collect(Collectors.toList());
                if (listData == null || listData.size() == 0) {
                    return;
                }
            }
            // batchCreateNewEntryRow appends after existing rows, so item i lands at index
            // sourceSize + i; with 3 rows present and 2 new dims the new rows are at indexes 3 and
            // 4.
            LinkedHashMap<String, List<String>> result = new LinkedHashMap<>();
            //确定添加条数
            int sourceSize = this.getModel().getEntryEntity("dimlist") == null ? 0 : this.getModel().getEntryEntity("dimlist").size();
            //维度id
            long entryId;
            //批量创建行
            this.getModel().batchCreateNewEntryRow("dimlist", listData.size());
            //获取所有数据行
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");
            //循环获得数据行
            for (int i = 0; i < listData.size(); i++) {
                //维度
                DynamicObject dimRef = listData.get(i);
                //获得对应数据行
                DynamicObject entry = dynamicObjects.get(sourceSize + i);
                //维度库
                DynamicObject dimension = dimRef.getDynamicObject("dimension");
                //将实体字段转成字段id，number等
                String type = "2";
                //生成全局id
                entryId = GlobalIdUtil.genGlobalLongId();
                // Each default row gets a fresh global id that is not yet stored; its cache marker
                // below is "2", the same marker closedCallBack gives rows added on the page.
                entry.set("id", entryId);
                entry.set("dimnumber_l", dimension.getString("number"));
                entry.set("dimname_l", dimension.get("name"));
                // type is fixed to "2" here, so the branch depends only on the enum codes; if it
                // matches DIMLIB or MODEL the row stores the DIMLIB type in type_l and the actual
                // kind in sourcedim_l, the same split setDimlistData uses.
                if (RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type)) {
                    entry.set("type_l", RelationTypeEnum.DIMLIB.getType());
                    entry.set("sourcedim_l", type);
                } else {
                    entry.set("type_l", type);
                }
                // Default rows start linked and optional; a non-zero businessdomainid_l makes the
                // delete path in beforeDoOperation refuse them as inherited.
                entry.set("isconnect_l", true);
                entry.set("ismustinput_l", false);
                entry.set("businessdomainid_l", getBusinessdomainid());
                //为了一些开关显示赋值
                if (getBusinessdomainid() != 0L) {
                    //下拉为引用业务模型
                    entry.set("sourcedim_l", getSourceDimYwModel());
                }
                if (dimension != null) {
                    entry.set("dimension_l", dimension.getLong("id"));
                }
                //返回数据table
                String dimtableData = "";
                // dimtable_l is the text of the hyperlink column; for default rows only the MODEL
                // case fills it with the dimension number.
                if (RelationTypeEnum.MODEL.getType().equals(type) && dimension != null) {
                    dimtableData = dimension.getString("number");
                }
                entry.set("dimtable_l", dimtableData);
                //添加缓存
                result.put(IDUtils.toString(entryId), Arrays.asList(dimension.getString("number"), dimension.getString("name"), "2"));

            }
            //缓存维度selectedmap
            if (result.size() > 0) {
                // result starts empty in this method, so this replaces DATA_CACHE with the default
                // rows only; setDimlistData, called next by createDimData, reads it back and adds
                // the stored rows.
                cacheSelect(this.getPageCache(), result, DATA_CACHE);
            }
        }
    }

    /**
     * Appends one row per stored field and records it in DATA_CACHE with marker "1"; for
     * dimension-library fields it also rebuilds the member list into MEMBER_CACHE. Cached entries
     * under other row ids are kept because both maps are read from the cache before being
     * extended.
     */
    public void setDimlistData(DynamicObject[] dimRefs) {
        //构建维度成员列表缓存
        LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
        if (dimRefs != null && dimRefs.length > 0) {
            //维度selectedmap
            LinkedHashMap<String, List<String>> result = getSelectedIdsFromCache(this.getPageCache(), DATA_CACHE);
            //确定添加条数
            int sourceSize = this.getModel().getEntryEntity("dimlist") == null ? 0 : this.getModel().getEntryEntity("dimlist").size();
            //批量创建行
            this.getModel().batchCreateNewEntryRow("dimlist", dimRefs.length);
            //获取所有数据行
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");
            //循环获得数据行
            for (int i = 0; i < dimRefs.length; i++) {
                //维度
                DynamicObject dimRef = dimRefs[i];
                //获得对应数据行
                DynamicObject entry = dynamicObjects.get(sourceSize + i);
                //维度库
                DynamicObject dimension = dimRef.getDynamicObject("dimensionid");
                //业务域
                DynamicObject businessdomain = dimRef.getDynamicObject("businessdomainid");
                //选择的业务模型
                DynamicObject selectmodel = dimRef.getDynamicObject("selectmodelid");
                //基础资料数据包
                DynamicObject basedata = dimRef.getDynamicObject("basedataid");
                //成员数据行
                DynamicObjectCollection dimmembers = dimRef.getDynamicObjectCollection("dimmembers");
                //将实体字段转成字段id，number等
                String type = dimRef.getString("type");
                // Only DIMLIB-typed fields carry member sub-rows; createDimmembers adds their list
                // to memberResult under the field id.
                if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                    //构建维度成员列表行
                    createDimmembers(dimRef.getLong("id"), dimension, dimmembers, memberResult);
                }
                // Every stored row gets source_l "1", matching the "1" marker it receives in
                // DATA_CACHE below.
                entry.set("source_l", "1");
                entry.set("id", dimRef.getLong("id"));
                entry.set("dimnumber_l", dimRef.get("number"));
                entry.set("dimname_l", dimRef.get("name"));
                entry.set("dimdescription_l", dimRef.getString("description"));
                // Stored DIMLIB and MODEL types collapse into type_l = DIMLIB with the stored type
                // kept in sourcedim_l; checkList, saveDimList and setDimInfo undo this through
                // convertSourceDimToType.
                if (RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type)) {
                    entry.set("type_l", RelationTypeEnum.DIMLIB.getType());
                    entry.set("sourcedim_l", type);
                } else {
                    entry.set("type_l", type);
                }
                entry.set("isenable", dimRef.getString("isenable"));
                // A stored business domain overrides sourcedim_l with the fixed value from
                // getSourceDimYwModel, which convertSourceDimToType later maps back to the MODEL
                // kind.
                if (businessdomain != null) {
                    entry.set("businessdomainid_l", businessdomain.getLong("id"));
                    entry.set("sourcedim_l", getSourceDimYwModel());
                }
                if (dimension != null) {
                    entry.set("dimension_l", dimension.getLong("id"));
                }
                if (selectmodel != null) {
                    entry.set("bizmodel_l", selectmodel.getLong("id"));
                }
                if (basedata != null) {
                    entry.set("basedata_l", basedata.get("id"));
                }
                entry.set("isconnect_l", dimRef.get("isconnect"));
                entry.set("ismustinput_l", dimRef.get("ismustinput"));
                entry.set("datatye_l", dimRef.get("datatye"));
                entry.set("member_l", dimRef.getDynamicObjectCollection("dimmembers"));
                //返回数据table
                String dimtableData = "";
                // The hyperlink text is the dimension number for DIMLIB or MODEL fields and the
                // base-data number for BASICDATA fields; any other type leaves it empty.
                if (RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type)) {
                    if (dimension != null) {
                        dimtableData = dimension.getString("number");
                    }
                } else {
                    if (RelationTypeEnum.BASICDATA.getType().equals(type) && basedata != null) {
                        dimtableData = basedata.getString("number");
                    }
                }
                entry.set("dimtable_l", dimtableData);
                //添加缓存
                result.put(IDUtils.toString(dimRef.get("id")), Arrays.asList(dimRef.getString("number"), dimRef.getString("name"), "1"));

            }
            //缓存维度selectedmap
            if (result.size() > 0) {
                cacheSelect(this.getPageCache(), result, DATA_CACHE);
            }
            // An empty member map is not written, so MEMBER_CACHE keeps whatever it already held.
            if (memberResult.size() > 0) {
                cacheMember(this.getPageCache(), memberResult, MEMBER_CACHE);
            }
        }
    }

    //新增维度成员进maplist
    private void createDimmembers(Long id, DynamicObject dimension, DynamicObjectCollection dimmembers, Map<String, List<List<String>>> memberResult) {
        // Fields with no dimension or no member sub-rows get no cache entry, which makes checkList
        // report an empty member range for them on save.
        if (dimension == null || dimmembers == null || dimmembers.size() == 0) {
            return;
        }

        long dimensionId = dimension.getLong("id");
        // The member entity comes from the dimension type in the model cache, so each dimension's
        // members are read from their own tree entity in one batched id query.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
        String memberTreemodel = dimType.getMemberTreemodel();

        String selectFields = "id,number,name,view";
        List<Object> filterList = new ArrayList<>();
        dimmembers.forEach(c -> filterList.add(c.get("memberid")));
        // 查询已选成员
        DynamicObject[] memberRefs = BusinessDataServiceHelper.load(memberTreemodel, selectFields, new QFilter("id", "in", filterList).toArray());
        List<List<String>> list = new ArrayList<>();
        // Names and numbers are matched by id against the batch; a member missing from storage
        // keeps empty strings rather than being dropped, so the list has one entry per sub-row.
        for (DynamicObject member : dimmembers) {
            long memberid = member.getLong("memberid");
            //成员名称
            String name = "";
            String number = "";
            List<DynamicObject> filterData = Arrays.stream(memberRefs).filter(c -> memberid == (c.getLong("id"))).collect(Collectors.toList());
            //获取成员名称
            if (null != filterData && filterData.size() > 0) {
                DynamicObject dynamicObject = filterData.get(0);
                name = dynamicObject.getString("name");
                number = dynamicObject.getString("number");
            }
            //[成员id，成员名称，成员编码，视图id，视图名称，范围]
            list.add(Arrays.asList(member.getString("memberid"), name, number, member.getString("view.id"), member.getString("view.name"), member.getString("scope")));

        }
        if (null != dimmembers && dimmembers.size() > 0) {
            memberResult.put(String.valueOf(id), list);
        }
    }

    //设置维度成员列表
    public void setMemberlistData(List<EpbsSelectedMember> list) {
        //从缓存中获取数据
        LinkedHashMap<String, List<List<String>>> memberFromCache = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
        //当前维度id
        String id = this.getModel().getValue("id").toString();
        //现在的数据
        List<List<String>> cacheList = new ArrayList<>();
        // Replaces the current field's member list with an F7 selection. Each member's view is
        // taken from a batch load of the member tree entity, and the cache row keeps the
        // six-column layout of createDimmembers with scope turned into text. A null or empty
        // selection removes the field's entry instead.
        if (null != list && list.size() > 0) {
            //存放数据id
            List<Long> idList = new ArrayList<>();
            list.forEach(c -> {
                idList.add(c.getId());
            });
            Map<String, DynamicObject> map = new HashMap<>();
            //获取维度成员实体
            Long dimensionId = Long.parseLong(this.getModel().getValue("dimension_id").toString());
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
            String memberTreemodel = dimType.getMemberTreemodel();

            //存入视图
            Arrays.stream(BusinessDataServiceHelper.load(memberTreemodel, "id,view", new QFilter("id", "in", idList).toArray())).forEach(c -> {
                map.put(c.getString("id"), c.getDynamicObject("view"));
            });
            //获取成员列表行
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size());
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < list.size(); i++) {
                EpbsSelectedMember selectedMember = list.get(i);
                //根据id获取对应的视图
                DynamicObject dynamicObject = map.get(selectedMember.getId().toString());
                //获得对应数据行
                DynamicObject entry = dynamicObjects.get(i);
                entry.set("memberid", selectedMember.getId());
                entry.set("membername", selectedMember.getName());
                entry.set("membernumber", selectedMember.getNumber());
                entry.set("viewid", dynamicObject.getLong("id"));
                entry.set("viewname", dynamicObject.getString("name"));
                entry.set("scope", selectedMember.getScope());
                cacheList.add(Arrays.asList(selectedMember.getId().toString(), selectedMember.getName(), selectedMember.getNumber(), dynamicObject.getString("id"), dynamicObject.getString("name"), selectedMember.getScope() + ""));
            }
            // The list is keyed by the value of the form's id field, the same key
            // setMemberlistInfo and checkList read.
            memberFromCache.put(String.valueOf(id), cacheList);
        } else {
            memberFromCache.remove(String.valueOf(id));
        }
        //成员加入缓存
        cacheMember(this.getPageCache(), memberFromCache, MEMBER_CACHE);
        this.getView().updateView(ENTRYENTITY);
    }

    //获取维度成员列表
    public void setMemberlistInfo() {
        //删除成员数据
        this.getModel().deleteEntryData(ENTRYENTITY);
        //从缓存中获取数据
        LinkedHashMap<String, List<List<String>>> memberFromCache = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
        //当前维度id
        String id = this.getModel().getValue("id").toString();
        // Redraws the member grid from MEMBER_CACHE for the field in the form's id field; columns
        // 0 and 3 go through Long.parseLong, so cached member and view ids must be numeric text.
        // With no entry the grid is left empty after the delete above.
        List<List<String>> listData = memberFromCache.get(id);
        if (listData != null && listData.size() > 0) {
            //批量创建行
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, listData.size());
            //获取所有数据行
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
            //循环获得数据行
            for (int i = 0; i < listData.size(); i++) {
                //数据
                List<String> data = listData.get(i);
                //获得对应数据行
                DynamicObject entry = dynamicObjects.get(i);
                entry.set("memberid", Long.parseLong(data.get(0)));
                entry.set("membername", data.get(1));
                entry.set("membernumber", data.get(2));
                entry.set("viewid", Long.parseLong(data.get(3)));
                entry.set("viewname", data.get(4));
                entry.set("scope", data.get(5));
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * The id show parameter must be a Long when present; absence yields 0, which createDimData
     * treats as a new, unsaved model.
     */
    protected Long getId() {
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        if (id != null) {
            return (Long) id;
        }
        return 0L;
    }

    /**
     * 获取业务域ID
     *
     * @return
     */
    protected Long getBusinessdomainid() {
        // Same pattern for the business domain; 0 means no default dimensions are loaded and rows
        // carry no domain.
        Object businessdomainid = this.getView().getFormShowParameter().getCustomParam("businessdomainid");
        if (businessdomainid != null) {
            return (Long) businessdomainid;
        }
        return 0L;
    }

    /**
     * Routes header edits: type or sourcedim switch which source picker is visible, clearing
     * uniquecheck resets its ids, a new dimension drops the member list, scope edits update the
     * cached member row, and other non-excluded header fields are mirrored onto the current grid
     * row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //变更字段
        String name = e.getProperty().getName();
        if ("type".equals(name) || "sourcedim".equals(name)) {
            getView().setVisible(false, "sourcedim_yw");
            getView().setVisible(true, "sourcedim");
            //隐藏相关字段 参数 维度类型
            DimensionServiceHelper.setVisibleFlex(this, true, name);
        }
        // Fields in this list belong to the header or to member rows, not to a field row, so
        // setRowData must not mirror them; names containing _l are grid columns themselves and are
        // skipped for the same reason.
        List<String> list = Arrays.asList("number", "name", "uniquecheck", "uniquecheckvalue", "scope", "enable", "cubenumber", "changetype", "isenable");
        //唯一性校验id刷新缓存
        if ("uniquecheck".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newData = changeSet[0].getNewValue();
            // Only a blank new value is handled here. It also blanks PRIORITY_CACHE, so a later
            // row delete stops recomputing uniquecheckvalue from the old selection.
            if (StringUtils.isBlank(newData)) {
                this.getView().getModel().setValue("uniquecheckvalue", "");
                //必输项可编辑
                this.getView().setEnable(true, "ismustinput");
                //缓存唯一性校验
                getPageCache().put(PRIORITY_CACHE, "");
            }
        }
        //切换维度库后清空维度成员
        if ("dimension".equals(name)) {
            // Members belong to one dimension, so switching dimension discards both the member
            // rows and the cached list for this field; otherwise a save would store members of the
            // previous dimension.
            this.getModel().deleteEntryData(ENTRYENTITY);
            LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
            String id = this.getModel().getValue("id").toString();
            memberResult.remove(id);
            cacheMember(this.getPageCache(), memberResult, MEMBER_CACHE);
        }
        //维度成员范围 判断数据是否改变
        if ("scope".equals(name)) {
            // Scope is column 5 of the cached member row at the same index as the grid row, which
            // relies on grid and cached list sharing one order, as setMemberlistInfo and
            // setMemberlistData build them.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
            String id = this.getModel().getValue("id").toString();
            List<List<String>> listData = memberResult.get(id);
            if (listData != null && listData.size() > 0) {
                List<String> currentList = listData.get(entryCurrentRowIndex);
                currentList.set(5, e.getChangeSet()[0].getNewValue().toString());
            }
            memberResult.put(id, listData);
            cacheMember(this.getPageCache(), memberResult, MEMBER_CACHE);
        }
        //设置表格的data数据行
        if (!name.contains("_l") && !list.contains(name)) {
            setRowData(name);
        }
    }

    /**
     * Validates save operations before afterDoOperation writes anything, and keeps the page caches
     * in step with row deletes in both grids.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operation = ((FormOperate) args.getSource()).getOperateKey();
        //保存
        if ("savemulti".equals(operation) || "saveenablemulti".equals(operation)) {
            String number = (String) this.getModel().getValue("number");
            //校验必输项
            if (beforeCheckNullView()) {
                args.setCancel(true);
                return;
            }
            if (!BizModelServiceHelper.checkNumber(number)) {
                this.getView().showTipNotification(BizModelServiceHelper.getMessage());
                args.setCancel(true);
                return;
            }
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            String id = this.getPageCache().get(ID_CACHE);
            // The existence query only runs for an add-mode page with no cached id; after the
            // first save ID_CACHE is set and saveAndOpenDimList locks the number field.
            if (status.equals(OperationStatus.ADDNEW) && StringUtils.isBlank(id)) {
                //校验编码
                if (QueryServiceHelper.exists(getMetaDataEntity(this.getView(), "epbs_bizmodel"), new QFilter("number", "=", number).and("model", "=", getModelId()).toArray())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前体系下已存在编码为”%s“的模型。", "BizModelRelationFormPlugin_1", "epm-epbs-formplugin", new Object[0]), number));
                    args.setCancel(true);
                    return;
                }
            }

            //保存数据
            preSaveData(args);
        }
        //删除维度或成员列表成员
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            String operateKey = deleteEntry.getOperateKey();
            // Removes every selected member id from the current field's cached list; the grid rows
            // themselves are removed by the operation. Example: cached members 301, 302, 303 with
            // 302 selected leave 301 and 303 in the cache.
            if ("deleteentrymember".equals(operateKey)) {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                //从缓存中获取数据
                LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
                //当前维度id
                String id = this.getModel().getValue("id").toString();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                //现在的数据
                List<List<String>> listData = memberResult.get(id);
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
                    String memberid = dynamicObject.get("memberid").toString();
                    listData = listData.stream().filter(c -> !memberid.equals(c.get(0))).collect(Collectors.toList());
                }
                //现有entryList数据缓存
                memberResult.put(id, listData);
                cacheMember(this.getPageCache(), memberResult, MEMBER_CACHE);
            } else {
                // Field-row delete: each selected row is inherited (non-zero businessdomainid_l),
                // already built into the table (isenable "true"), or removable. Any blocked row
                // cancels the whole delete, and the caches are written only after both checks, so
                // a cancelled delete leaves them untouched even though the local sets were already
                // changed.
                EntryGrid entryGrid = this.getControl("dimlist");
                int[] selectRows = entryGrid.getSelectRows();
                List<String> errorMsgInheritList = new ArrayList<>();
                List<String> errorMsgCreateList = new ArrayList<>();
                if (selectRows.length > 0) {
                    Set<String> deleteSet = getDataSet(DELETE_CACHE);
                    Set<String> numberSet = getDataSet(NUMBER_CACHE);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
                    //获取缓存
                    Map<String, List<String>> result = getSelectedIdsFromCache(this.getPageCache(), DATA_CACHE);
                    for (int i = 0; i < selectRows.length; i++) {
                        DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
                        Long businessdomainidL = dynamicObject.getLong("businessdomainid_l");
                        if (businessdomainidL != 0) {
                            errorMsgInheritList.add(dynamicObject.getString("dimname_l"));
                            continue;
                        }
                        String isEnable = dynamicObject.getString("isenable");
                        if ("true".equals(isEnable)) {
                            errorMsgCreateList.add(dynamicObject.getString("dimname_l"));
                            continue;
                        }
                        Object id = dynamicObject.get("id");
                        // Removed ids are queued for saveDimList, the number is freed for reuse,
                        // and the row leaves the selection map.
                        deleteSet.add(IDUtils.toString(id));
                        numberSet.remove(dynamicObject.getString("dimnumber_l"));
                        result.remove(IDUtils.toString(id));
                    }
                    if (CollectionUtils.isNotEmpty(errorMsgInheritList)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“是从业务模型继承的维度，不可删除。", "BizModelRelationFormPlugin_2", "epm-epbs-formplugin", new Object[0]), String.join("、", errorMsgInheritList)));
                        args.setCancel(true);
                        return;
                    }
                    if (CollectionUtils.isNotEmpty(errorMsgCreateList)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“的字段已建立关系表字段，不允许删除。", "BizModelRelationFormPlugin_3", "epm-epbs-formplugin", new Object[0]), String.join("、", errorMsgCreateList)));
                        args.setCancel(true);
                        return;
                    }
                    cacheSelect(this.getPageCache(), result, DATA_CACHE);
                    this.getPageCache().put(DELETE_CACHE, String.join(",", deleteSet));
                    this.getPageCache().put(NUMBER_CACHE, String.join(",", numberSet));
                    // When a uniqueness selection is cached, uniquecheckvalue becomes its keys
                    // minus the deleted ids; example: keys 101, 102, 103 with 102 deleted give
                    // "101,103".
                    String _cacheStr = this.getPageCache().get(PRIORITY_CACHE);
                    if (StringUtils.isNotEmpty(_cacheStr)) {
                        _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
                        LinkedHashMap<String, List<String>> selectDatas = JSON.parseObject(_cacheStr, LinkedHashMap.class);
                        Set<String> keySet = selectDatas.keySet();
                        String collect = keySet.stream().filter(c -> !deleteSet.contains(c)).collect(Collectors.joining(","));
                        this.getModel().setValue("uniquecheckvalue", collect);
                        BizModelServiceHelper.setPriorityValue(this, "uniquecheckvalue");
                    }
                }
            }
        }
    }

    /**
     * 维度页签是否存在空的必输项
     *
     * @return true不通过 false 通过
     */
    private boolean beforeCheckNullView() {
        //校验必输项
        String number = (String) this.getModel().getValue("number");
        // The name check uses the default-locale text of the multilingual value.
        String name = ((OrmLocaleValue) this.getModel().getValue("name")).getDefaultItem();
        String uniquecheck = (String) this.getModel().getValue("uniquecheck");
        String errorMsg = ResManager.loadKDString("请按要求填写%s。", "BizModelRelationFormPlugin_4", "epm-epbs-formplugin", new Object[0]);
        // Missing labels are appended, each ending with a separator, and the last character is cut
        // before formatting, so with both number and name blank the message lists both with one
        // separator between them.
        String errorMsgDetail = "";
        if (StringUtils.isBlank(number)) {
            //"“编码”、"
            errorMsgDetail = errorMsgDetail + ResManager.loadKDString("“编码”、", "BizModelRelationFormPlugin_5", "epm-epbs-formplugin", new Object[0]);
        }
        if (ObjectUtils.isEmpty(name)) {
            //"“名称”、"
            errorMsgDetail = errorMsgDetail + ResManager.loadKDString("“名称”、", "BizModelRelationFormPlugin_6", "epm-epbs-formplugin", new Object[0]);
        }
        if (StringUtils.isBlank(errorMsgDetail)) {
            errorMsg = "";
        } else {
            errorMsg = String.format(errorMsg, errorMsgDetail.substring(0, errorMsgDetail.length() - 1));
        }
        // A blank uniqueness check adds its own sentence after any missing-field message; the
        // wording depends on whether field rows exist yet.
        if (StringUtils.isBlank(uniquecheck)) {
            int sourceSize = this.getModel().getEntryEntity("dimlist") == null ? 0 : this.getModel().getEntryEntity("dimlist").size();
            if (sourceSize > 0) {
                //"请输入“唯一性校验“。"
                errorMsg = errorMsg + ResManager.loadKDString("请输入“唯一性校验“。", "BizModelRelationFormPlugin_7", "epm-epbs-formplugin", new Object[0]);
            } else {
                //"请新增字段并维护“唯一性校验“。"
                errorMsg = errorMsg + ResManager.loadKDString("请新增字段并维护“唯一性校验“。", "BizModelRelationFormPlugin_8", "epm-epbs-formplugin", new Object[0]);
            }
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return true;
        }
        // Length is checked only once the name is present, counting characters of the
        // default-locale text: 51 characters fails.
        if (name.length() > 50) {
            this.getView().showTipNotification(ResManager.loadKDString("名称最多可录入50个字，请修改后重试。", "BizModelRelationFormPlugin_9", "epm-epbs-formplugin", new Object[0]));
            return true;
        }

        // Every true return from this method follows a notice, since checkList also shows its own,
        // so callers only need to cancel or stop.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
        if (checkList(entryEntity)) {
            return true;
        }
        return false;
    }


    /**
     * 行数据保存入库前校验
     *
     * @param args
     */
    private void preSaveData(BeforeDoOperationEventArgs args) {
        // Duplicate and reserved numbers cancel through checkIngoreNumber directly; checkList
        // still runs afterwards, so one save can raise more than one notice.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        //校验重复编码
        checkIngoreNumber(entryEntity, args);
        //校验行校验项
        if (checkList(entryEntity)) {
            args.setCancel(true);
        }
    }

    /**
     * 校验数据行数据
     *
     * @param entryEntity 行
     * @return true不通过 false 通过
     */
    private Boolean checkList(DynamicObjectCollection entryEntity) {
        // Returns at the first failing row with a single notice; rows are checked in grid order
        // and a null collection passes.
        Boolean flag = false;
        if (entryEntity == null) {
            return flag;
        }
        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber_l");
            //将实体字段转成字段id，number等
            LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
            String type = dim.get("type_l").toString();
            // DIMLIB and MODEL rows are resolved through sourcedim_l: the MODEL kind needs a
            // source model or a business domain, the remaining kind needs at least one cached
            // member. Both then fall through to the dimension check. convertSourceDimToType also
            // toggles field visibility as a side effect.
            if (RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type)) {
                type = convertSourceDimToType(dim.get("sourcedim_l").toString());
                if (RelationTypeEnum.MODEL.getType().equals(type)) {
                    long businessdomainidL = dim.getLong("businessdomainid_l");
                    long bizmodelL = dim.getLong("bizmodel_l");
                    if (bizmodelL == 0 && businessdomainidL == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("编码”%s”的模型不能为空。", "BizModelRelationFormPlugin_10", "epm-epbs-formplugin", new Object[0]), number));
                        return true;
                    }
                } else {
                    long id = dim.getLong("id");
                    List<List<String>> listData = memberResult.get(String.valueOf(id));
                    if (listData == null || listData.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("维度成员可选范围不能为空。", "BizModelRelationFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
                        return true;
                    }
                }
            } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                long basedataL = dim.getLong("basedata_l");
                if (basedataL == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码”%s”的基础资料不能为空。", "BizModelRelationFormPlugin_13", "epm-epbs-formplugin", new Object[0]), number));
                    return true;
                }
                continue;
            } else {
                //type为空值的情况下无需校验
                if (RelationTypeEnum.NOTHING.getType().equals(type)) {
                }
                continue;
            }

            // Reached only by DIMLIB and MODEL rows: both must reference a dimension.
            long dimensionL = dim.getLong("dimension_l");
            if (dimensionL == 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("编码”%s”的维度不能为空。", "BizModelRelationFormPlugin_12", "epm-epbs-formplugin", new Object[0]), number));
                return true;
            }
        }
        return flag;
    }

    /**
     * 行保存前校验重复编码
     *
     * @param entryEntity 行
     * @param args
     */
    private void checkIngoreNumber(DynamicObjectCollection entryEntity, BeforeDoOperationEventArgs args) {
        // Groups row numbers by lower-case form, joining the originals with commas; a group
        // holding two or more entries is a case-insensitive duplicate. Example: Amt, AMT and qty
        // give "amt" → "Amt,AMT", which is reported, and "qty" → "qty", which is not.
        Map<String, String> existMaps = new HashMap<>(entryEntity.size());
        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber_l");
            if (existMaps.containsKey(number.toLowerCase())) {
                String repeatCode = existMaps.get(number.toLowerCase());
                repeatCode = repeatCode + "," + number;
                existMaps.put(number.toLowerCase(Locale.ENGLISH), repeatCode);
            } else {
                existMaps.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        List<String> errorMsg = new ArrayList<>();
        for (Map.Entry<String, String> stringStringEntry : existMaps.entrySet()) {
            String[] array = stringStringEntry.getValue().split(",");
            if (array.length > 1) {
                errorMsg.add(stringStringEntry.getValue());
            }
        }
        // The duplicate check and the reserved-code check cancel independently, so both notices
        // can appear for one save.
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码”%s”大小写不能重复。", "BizModelRelationFormPlugin_14", "epm-epbs-formplugin", new Object[0]), String.join(";", errorMsg)));
            args.setCancel(true);
        }

        List<String> matchNumberList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber_l");
            matchNumberList.add(number);
        }
        // Every row number is passed to ErTableColEnum.getMatchingCodes; a non-blank result is
        // shown in the notice and blocks the save.
        String preCol = ErTableColEnum.getMatchingCodes(matchNumberList);
        if (StringUtils.isNotBlank(preCol)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码”%s”为系统预制字段，不能重复，请更换编码。", "BizModelRelationFormPlugin_15", "epm-epbs-formplugin", new Object[0]), preCol));
            args.setCancel(true);
        }
    }

    /**
     * Acts only after a successful operation. dim_add opens the field picker as a modal with the
     * model, business domain, cube number, current numbers and id; its result returns in
     * closedCallBack under the same key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增维度页签
        if ("dim_add".equals(operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_relationmodel_select"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("businessdomainid", getBusinessdomainid());
            String cubeNumber = (String) getModel().getValue("cubeNumber");
            formShowParameter.setCustomParam("cubeNumber", cubeNumber);
            formShowParameter.setCustomParam(NUMBER_CACHE, getAllDimNum());
            formShowParameter.setCustomParam("id", getId());
            formShowParameter.setCaption(ResManager.loadKDString("新增字段", "BizModelRelationFormPlugin_16", "epm-epbs-formplugin", new Object[0]));
            this.getView().showForm(formShowParameter);
        }

        //保存启用
        else if ("savemulti".equals(operateKey) || "saveenablemulti".equals(operateKey)) {
            // Header and field rows are written inside one required transaction through
            // saveAndOpenDimList.
            String finalOperateKey = operateKey;
            TXUtils.required(txhandle -> {
                saveAndOpenDimList(status, finalOperateKey);
            });
        } else if ("deleteentry".equals(operateKey)) {
            setDimInfo();
            BizModelServiceHelper.setPriorityText(this, "uniquecheck", false);
        }

    }


    /**
     * 保存并且启用启用维度页签
     *
     * @param status
     * @param operateKey
     */
    private void saveAndOpenDimList(OperationStatus status, String operateKey) {
        // The id is generated up front but kept only for a new record; for an existing one it is
        // replaced by the cached or passed id, because ER init and ID_CACHE both need the final
        // id.
        long bizModelId = GlobalIdUtil.genGlobalLongId();
        DynamicObject bizModel = null;
        //实体id
        String id = this.getPageCache().get(ID_CACHE);
        // A record counts as new only when the page is in add mode and no earlier save on this
        // page has cached an id.
        if (status.equals(OperationStatus.ADDNEW) && StringUtils.isBlank(id)) {
            //新建模型
            bizModel = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(), "epbs_bizmodel"));
            bizModel.set("id", bizModelId);
            bizModel.set("number", this.getModel().getValue("number"));
            bizModel.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            bizModel.set("createtime", TimeServiceHelper.now());
            bizModel.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizModel.set("modifytime", TimeServiceHelper.now());
            bizModel.set("businessdomainid", getBusinessdomainid());
            bizModel.set("model", getModelId());
            //默认禁用
            bizModel.set("enable", "0");
        } else {
            Object soucreId = id;
            if (StringUtils.isBlank(id)) {
                soucreId = this.getView().getFormShowParameter().getCustomParam("id");
            }
            bizModelId = Long.parseLong(soucreId.toString());
            bizModel = BusinessDataServiceHelper.loadSingle(soucreId,
                    getMetaDataEntity(this.getView(), "epbs_bizmodel"));
            bizModel.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizModel.set("modifytime", TimeServiceHelper.now());
        }

        bizModel.set("name", this.getModel().getValue("name"));
        bizModel.set("uniquecheck", this.getModel().getValue("uniquecheckvalue"));
        bizModel.set("type", "2");
        // A plain save sets enable to "2" when the record has no cube number and "0" otherwise;
        // save-and-enable writes "0" and flips the form to "1" only after the table is built.
        if ("savemulti".equals(operateKey)) {
            String cubeNumber = bizModel.getString("cubeNumber");
            if (StringUtils.isBlank(cubeNumber)) {
                bizModel.set("enable", "2");
            } else {
                //默认禁用
                bizModel.set("enable", "0");
            }
        } else {
            //默认禁用
            bizModel.set("enable", "0");
        }
        // The header is saved before the rows so saveDimList can point each row at it through
        // bizmodel; saveDimList also reloads the grid through createDimData.
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        //缓存id
        this.getPageCache().put(ID_CACHE, String.valueOf(bizModelId));
        saveDimList(bizModel.getLong("id"));
        //按钮可用规则
        setBtnEable();
        // For save-and-enable the ER helper builds the table from the saved rows; on an error the
        // notice is shown, the model cache is dropped and the method returns without the success
        // notice, snapshot or log.
        if ("saveenablemulti".equals(operateKey)) {
            //初始化ER模型，错误信息不为空即失败
            ModelErResponse modelErResponse = BizModelErInitHelper.initErBase(bizModelId, getModelId(), getMetaDataEntity(this.getView(), "epbs_relationmodelentity"));
            //校验并刷新维度启用字段
            if (checkAndRefreshDimEnableCols(modelErResponse)) {
                EpbsModelCacheHelper.invalidateModelKeyById(getModelId());
                return;
            }
            //启用
            this.getModel().setValue("cubenumber", modelErResponse.getTableName());
            this.getModel().setValue("enable", "1");
            //设置视图
            this.lockOrUnlockView();
        }
        // The model cache is invalidated after each successful write so later reads of this model
        // see the new rows and uniqueness ids.
        EpbsModelCacheHelper.invalidateModelKeyById(getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizModelRelationFormPlugin_17", "epm-epbs-formplugin", new Object[0]));
        //缓存触发唯一性校验
        saveUniqueCache();

        // 记录日志
        final String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
        OperationLogUtil.writeLog(appNum, this.getView().getEntityId(),
                OperationTypeEnum.SAVE,
                OperationMsgUtil.getSaveSucTipWithNumber((String) this.getModel().getValue("number")));
        //保存后编码不可改并更新编码map
        this.getView().setEnable(false, "number");
        // Marks every cached row "1", the marker setDimlistData uses for stored rows.
        updateMapStatus();
    }

    //缓存唯一性校验依赖重构前数据
    private void saveUniqueCache() {
        // Snapshots rows and uniqueness ids only when the cube-number text is non-blank;
        // lockOrUnlockView and showPriorityEdit compare against this pair.
        if (StringUtils.isNotBlank(String.valueOf(this.getModel().getValue("cubenumber")))) {
            String jsonString = SerializationUtils.toJsonString(createDimMap());
            //重构前页签数据
            getPageCache().put(SAVE_ID_CACHE, jsonString);
            //唯一性校验id串
            getPageCache().put(SAVE_UNIQ_ID_CACHE, (String) this.getModel().getValue("uniquecheckvalue"));
        }
    }

    /**
     * ER模型提示
     *
     * @return true 弹出er失败弹窗
     */
    private boolean alertCreateError(String tbName) {
        // Returns true after an error notice when the table name is blank, false otherwise.
        if (StringUtils.isBlank(tbName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("创建表失败。", "BizModelRelationFormPlugin_20", "epm-epbs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 替换启用状态实行即时更新
     */
    private void updateMapStatus() {
        // Sets column 2 of every cached entry to "1", skipping null or empty entries; example:
        // {"7": ["a", "A", "2"]} becomes {"7": ["a", "A", "1"]}.
        Map<String, List<String>> result = getSelectedIdsFromCache(this.getPageCache(), DATA_CACHE);
        if (result.size() > 0) {
            result.entrySet().forEach(c -> {
                List<String> value = c.getValue();
                if (value != null && value.size() > 0) {
                    //状态位于下标2
                    value.set(2, "1");
                }
            });
        }
        cacheSelect(this.getPageCache(), result, DATA_CACHE);
    }

    /**
     * uniquecheck opens the uniqueness dialog; addmember opens the member F7 built from the
     * subclass parameter, whose result returns in closedCallBack under addmember.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("uniquecheck".equals(key)) {
            showPriorityEdit(key);
        }
        if ("addmember".equals(key)) {
            DimensionServiceHelper.addMember(this, getMemberF7Paramter());
        }
    }

    /**
     * 成员列表F7参数
     *
     * @return
     */
    protected abstract AbstractMemberF7Parameter getMemberF7Paramter();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ENABLE:
                //控制
                String id = this.getPageCache().get(ID_CACHE);
                if (StringUtils.isBlank(id)) {
                    Object sourceId = getView().getFormShowParameter().getCustomParam("id");
                    if (StringUtils.isBlank(sourceId)) {
                        getView().showTipNotification(ResManager.loadKDString("请先保存数据后再进行操作。", "BizModelRelationFormPlugin_21", "epm-epbs-formplugin", new Object[0]));
                        return;
                    }
                }
                //维度页签行存在必输项为空的行不可启用
                if (beforeCheckNullView()) {
                    return;
                }
                // Unsaved edits lead to a confirm whose Yes saves and enables in one step; with
                // none the stored rows are enabled directly.
                boolean changeDimListData = isChangeDimListData();
                if (changeDimListData) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否保存修改并启用？", "BizModelRelationFormPlugin_22", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo
                            , new ConfirmCallBackListener(CONFIRM_BTN_ENABLE, this));
                } else {
                    //无未保存的修改，直接启用
                    enableData();
                }
                break;
            case BTN_DISABLE:
                // A blank status means nothing changed and the rest is skipped; otherwise the
                // returned status is shown, the view unlocked and the model cache dropped before
                // the disable is logged.
                String resStatus = BizModelServiceHelper.setStatus(false, this, getMetaDataEntity(this.getView(), "epbs_bizmodel"));
                if (StringUtils.isBlank(resStatus)) {
                    return;
                }
                //禁用状态
                this.getModel().setValue("enable", resStatus);
                this.lockOrUnlockView();
                EpbsModelCacheHelper.invalidateModelKeyById(this.getModelId());
                //禁用日志记录
                final String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                if (!StringUtils.isBlank(resStatus)) {
                    OperationLogUtil.writeLog(appNum, this.getView().getEntityId(),
                            OperationTypeEnum.DISABLE,
                            OperationMsgUtil.getDisableSucWithNumber((String) this.getModel().getValue("number")));
                }
                break;
            // Refresh and close both ask for confirmation first when the grid has unsaved edits.
            case "btn_refresh":
                refreshDimListData();
                break;
            case "btn_close":
                closeDim();
                break;
            default:
                break;
        }

    }

    /**
     * 关闭弹窗
     */
    private void closeDim() {
        // Closes at once when nothing changed; otherwise only Yes in the confirm, handled under
        // btn_close, closes and drops the edits.
        boolean changeDimListData = isChangeDimListData();
        if (changeDimListData) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改维度内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BizModelRelationFormPlugin_25", "epm-epbs-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close", this));
        } else {
            this.getView().close();
        }
    }

    /**
     * 启用数据库数据
     */
    private void enableData() {
        // Needs ID_CACHE to hold the model id; createDimData stores it for pages opened with an id
        // and saveAndOpenDimList after a save. On ER failure nothing on the form is changed.
        String id = this.getPageCache().get(ID_CACHE);
        //初始化ER模型，错误信息不为空即失败
        ModelErResponse modelErResponse = BizModelErInitHelper.initErBase(Long.parseLong(id), getModelId(), getMetaDataEntity(this.getView(), "epbs_relationmodelentity"));
        if (checkAndRefreshDimEnableCols(modelErResponse)) {
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BizModelRelationFormPlugin_26", "epm-epbs-formplugin", new Object[0]));
        this.getModel().setValue("cubenumber", modelErResponse.getTableName());
        //启用
        this.getModel().setValue("enable", "1");
        //锁定视图
        this.lockOrUnlockView();
        EpbsModelCacheHelper.invalidateModelKeyById(getModelId());
        //缓存唯一性校验依赖
        saveUniqueCache();

        // 记录日志
        final String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
        OperationLogUtil.writeLog(appNum, this.getView().getEntityId(),
                OperationTypeEnum.ENABLE,
                OperationMsgUtil.getEnableSucWithNumber((String) this.getModel().getValue("number")));
    }

    /**
     * 启用或刷新维度页签时 校验表结构构建情况，刷新isenable
     *
     * @param modelErResponse
     * @return
     */
    private boolean checkAndRefreshDimEnableCols(ModelErResponse modelErResponse) {
        // An error message means the ER build failed; its template is formatted with the failing
        // numbers and true is returned so callers stop. On success each row whose number is among
        // the refreshed columns gets isenable "true", which later blocks deleting it.
        if (modelErResponse.getErrorMsg() != null) {
            //校验失败
            this.getView().showTipNotification(String.format(modelErResponse.getErrorMsg().loadKDString(), modelErResponse.getErrorNumbers()));
            return true;
        }
        if (CollectionUtils.isNotEmpty(modelErResponse.getRefreshCols())) {
            //获取所有数据行
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");
            for (DynamicObject dynamicObject : dynamicObjects) {
                String fColNumber = dynamicObject.getString("dimnumber_l");
                if (modelErResponse.getRefreshCols().contains(fColNumber)) {
                    //标记字段已建表
                    dynamicObject.set("isenable", "true");
                }
            }
        }
        return false;
    }

    /**
     * Only Yes answers act. CONFIRM_BTN_ENABLE re-runs the required checks, then saves in edit
     * mode and enables; edit mode makes saveAndOpenDimList load the existing record instead of
     * creating one.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case "btn_refresh":
                    //重新加载维度数据
                    createDimData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelRelationFormPlugin_29", "epm-epbs-formplugin", new Object[0]));
                    break;
                case BTN_ENABLE:
                    enableData();
                    break;
                case CONFIRM_BTN_ENABLE:
                    //校验必输项
                    if (beforeCheckNullView()) {
                        return;
                    }
                    //保存关系模型
                    saveAndOpenDimList(OperationStatus.EDIT, "saveenablemulti");
                    break;
                case "btn_close":
                    this.getView().close();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 页签刷新按钮刷新
     */
    public void refreshDimListData() {
        // With unsaved edits the reload waits for Yes in the confirm, handled under btn_refresh;
        // otherwise the grid is rebuilt from storage at once.
        boolean changeDimListData = isChangeDimListData();
        if (changeDimListData) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改维度内容，是否不保存直接刷新？若不保存，将丢失这些更改。", "BizModelRelationFormPlugin_30", "epm-epbs-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_refresh", this));
        } else {
            createDimData();
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelRelationFormPlugin_29", "epm-epbs-formplugin", new Object[0]));
        }
    }

    /**
     * 维度页签是否数据改变
     *
     * @return true 数据改变
     */
    public boolean isChangeDimListData() {
        // Any row marked changetype "2" by setRowData or closedCallBack counts as a change.
        boolean flag = false;
        //==========数据对比 单维度校验===============
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        for (DynamicObject dim : entryEntity) {
            String changetype = dim.getString("changetype");
            if ("2".equals(changetype)) {
                return true;
            }
        }
        //==========数据对比 维度列表维度更改校验===============
        String id = this.getPageCache().get(ID_CACHE);
        String soucreId = id;
        if (StringUtils.isBlank(id)) {
            soucreId = (String) getView().getFormShowParameter().getCustomParam("id");
        }
        //已存在维度页签
        if (StringUtils.isNotBlank(soucreId)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            BizModelBean bizModelBean = modelCache.getBizModelById(Long.parseLong(soucreId));
            String strUniqueCheckBefore = bizModelBean.getUniquecheck();
            String strUniqueCheck = (String) this.getModel().getValue("uniquecheckvalue");
            //唯一性检验不一致
            if (StringUtils.isNotBlank(strUniqueCheckBefore) && StringUtils.isNotBlank(strUniqueCheck)) {
                //略过严格的顺序检查
                List<String> strUniqueCheckBeforeList = Arrays.asList(strUniqueCheckBefore.split(","));
                List<String> strUniqueCheckList = Arrays.asList(strUniqueCheck.split(","));
                boolean isEqual = strUniqueCheckBeforeList.containsAll(strUniqueCheckList) && strUniqueCheckList.containsAll(strUniqueCheckBeforeList);
                return !isEqual;
            }
        }
        return flag;
    }


    /**
     * 保存维度页签内容
     *
     * @param mainId
     */
    protected void saveDimList(Long mainId) {
        //现有维度缓存，维度已存在则执行更新
        Map<String, List<String>> result = getSelectedIdsFromCache(this.getPageCache(), DATA_CACHE);
        // Builds one storage object per grid row in grid order, then deletes queued ids and saves
        // all rows in one batch.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        //排序
        int i = 0;
        List<DynamicObject> dimRefList = new ArrayList<>(10);
        for (DynamicObject dim : entryEntity) {
            DynamicObject dimRef = null;
            long id = dim.getLong("id");
            //判断维度主数据是否存在
            boolean flag = false;
            // A row is loaded from storage only when its cached column 2 equals the DIMLIB type
            // code and its id is non-zero; otherwise a new object is created with the row's id, so
            // rows added on the page keep the id they got in the grid.
            if (result.size() > 0) {
                List<String> list = result.get(Long.toString(id));
                if (list != null && list.size() > 0) {
                    String type = list.get(2);
                    if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                        flag = true;
                    }
                }
            }

            if (id != 0 && flag) {
                dimRef = BusinessDataServiceHelper.loadSingle(id, getMetaDataEntity(this.getView(), "epbs_relationmodelentity"));
            } else {
                dimRef = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"));
                dimRef.set("id", id);
            }
            String type = dim.get("type_l").toString();
            // Member sub-rows are cleared and rebuilt from MEMBER_CACHE on every save, so the
            // cache decides what is stored; only dimension-library rows get members back.
            DynamicObjectCollection dimmembers = dimRef.getDynamicObjectCollection("dimmembers");
            //清空数据
            dimmembers.clear();
            if (RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type)) {
                type = convertSourceDimToType(dim.get("sourcedim_l").toString());
                if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                    //维度列表成员
                    LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
                    List<List<String>> listData = memberResult.get(String.valueOf(id));
                    if (listData != null && listData.size() > 0) {
                        //循环获得数据行
                        for (int s = 0; s < listData.size(); s++) {
                            //成员数据行字段内容  [成员id，成员名称，成员编码，视图id，视图名称，范围]
                            List<String> list = listData.get(s);
                            // Each cached member becomes a sub-row from columns 0 (member id), 3
                            // (view id) and 5 (scope); both ids must be numeric text, and name and
                            // number are not stored.
                            DynamicObject viewRef = new DynamicObject(dimmembers.getDynamicObjectType());
                            viewRef.set("memberid", Long.parseLong(list.get(0)));
                            viewRef.set("view", Long.parseLong(list.get(3)));
                            viewRef.set("scope", list.get(5));
                            dimmembers.add(viewRef);
                        }
                    }
                }
            }
            dimRef.set("model", getModelId());
            dimRef.set("bizmodel", mainId);
            dimRef.set("number", dim.get("dimnumber_l"));
            dimRef.set("name", dim.get("dimname_l"));
            dimRef.set("description", dim.get("dimdescription_l"));
            // type holds the resolved kind, so a row shown as DIMLIB with the business-domain
            // marker is stored with the MODEL type.
            dimRef.set("type", type);

            dimRef.set("basedataid", dim.getLong("basedata_l"));
            dimRef.set("selectmodelid", dim.getLong("bizmodel_l"));
            dimRef.set("dimensionid", dim.getLong("dimension_l"));
            dimRef.set("ismustinput", dim.get("ismustinput_l"));
            dimRef.set("isconnect", dim.get("isconnect_l"));
            // Only rows of the NOTHING type keep their chosen data type; every other row is stored
            // with the string type code.
            if (RelationTypeEnum.NOTHING.getType().equals(type)) {
                dimRef.set("datatye", dim.get("datatye_l"));
            } else {
                dimRef.set("datatye", BizModelErTypeEnum.STRING.getCode());
            }
            dimRef.set("businessdomainid", dim.getLong("businessdomainid_l"));
            // dseq records the grid position, which createDimData sorts by when reloading.
            dimRef.set("dseq", i);
            i++;
            dimRefList.add(dimRef);
        }
        //批量删除
        Set<String> deleteSet = getDataSet(DELETE_CACHE);
        if (deleteSet.size() > 0) {
            Set<Long> set = new HashSet<>();
            deleteSet.stream().forEach(c -> set.add(Long.parseLong(c)));
            DeleteServiceHelper.delete(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"), new QFilter("id", "in", set).toArray());
        }
        //保存
        SaveServiceHelper.save(dimRefList.toArray(new DynamicObject[0]));
        createDimData();

    }

    /**
     * Fixed sourcedim value written on rows that come from a business domain;
     * convertSourceDimToType treats it as the MODEL kind.
     */
    @NotNull
    private static String getSourceDimYwModel() {
        return "13";
    }

    /**
     * Besides mapping the value, shows the read-only business-domain picker for that value and the
     * ordinary sourcedim picker otherwise, so calling it from validation or save also changes what
     * is visible.
     */
    private String convertSourceDimToType(String type) {
        if (getSourceDimYwModel().equals(type)) {
            type = RelationTypeEnum.MODEL.getType();
            this.getView().setVisible(true, "sourcedim_yw");
            this.getView().setEnable(false, "sourcedim_yw");
            this.getView().setVisible(false, "sourcedim");
        } else {
            this.getView().setVisible(true, "sourcedim");
            this.getView().setVisible(false, "sourcedim_yw");
        }
        return type;
    }

    /**
     * Limits pickers to the current model: dimensions by model, business models by model and type
     * "1", and dimensionref to dimensions of the business domain plus those of the chosen source
     * model. Without a chosen model the dimensionref picker is cancelled with a notice.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("dimension".equals(propName)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
        } else if ("bizmodel".equals(propName)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()).and(new QFilter("type", "=", "1")));
        } else if ("dimensionref".equals(propName)) {
            Long multiModelId = getMultiModelId();
            if (multiModelId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择模型。", "BizModelRelationFormPlugin_31", "epm-epbs-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Both queries add to one id list used in a single IN filter; an id found by both
            // simply appears twice, which does not change the match.
            List<Long> idList = new ArrayList<>();
            String metaDataEntity = getMetaDataEntity(this.getView(), "epbs_dimmodelref");
            //业务域维度
            Arrays.stream(BusinessDataServiceHelper.load(metaDataEntity, "dimension_id", new QFilter("businessdomain", "=", getBusinessdomainid()).toArray())).forEach(c -> idList.add(c.getLong("dimension_id")));
            //关系模型维度
            Arrays.stream(BusinessDataServiceHelper.load(metaDataEntity, "dimension_id", new QFilter("bizmodel", "=", multiModelId).toArray())).forEach(c -> idList.add(c.getLong("dimension_id")));

            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId())
                    .and(new QFilter("id", "in", idList)));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("dim_add".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                Map<String, Object> map = (Map<String, Object>) returnData.get("data");
                // The picker returns row values keyed by bare names; each key gets the _l suffix
                // and is written to that column, e.g. dimnumber → dimnumber_l, so the returned
                // keys must match grid columns.
                if (null != map && map.size() > 0) {
                    //新增行
                    int row = this.getModel().createNewEntryRow("dimlist");
                    //获取行
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", row);
                    //新增维度id
                    long id = GlobalIdUtil.genGlobalLongId();
                    // A new row gets a fresh id and changetype "2", so isChangeDimListData reports
                    // unsaved edits until the next save.
                    entryRowEntity.set("id", id);
                    //标记为已修改
                    entryRowEntity.set("changetype", "2");
                    //构建维度成员成员列表
                    String type = map.get("type").toString();
                    // Members are cached only when both type and sourcedim equal the DIMLIB code,
                    // under the new row id and before the row values are copied.
                    if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                        type = map.get("sourcedim").toString();
                        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                            List<Map<String, String>> member = (List<Map<String, String>>) map.get("member");
                            if (member.size() > 0) {
                               addMemberData(id, member);
                            }
                        }
                    }
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        entryRowEntity.set(entry.getKey() + "_l", entry.getValue());
                    }
                    //添加缓存
                    Map<String, List<String>> result = getSelectedIdsFromCache(this.getPageCache(), DATA_CACHE);
                    // The row joins DATA_CACHE with marker "2" and its number joins NUMBER_CACHE,
                    // so checkNumber rejects renaming another row to it.
                    result.put(IDUtils.toString(id), Arrays.asList(map.get("dimnumber").toString(), map.get("dimname").toString(), "2"));
                    //缓存维度selectedmap
                    cacheSelect(this.getPageCache(), result, DATA_CACHE);
                    //记录编码
                    Set<String> numberSet = getDataSet(NUMBER_CACHE);
                    numberSet.add(map.get("dimnumber").toString());
                    this.getPageCache().put(NUMBER_CACHE, String.join(",", numberSet));
                    this.getView().updateView("dimlist");
                    // The new row is clicked and selected so the detail panel shows it at once.
                    EntryGrid entryGrid = this.getView().getControl("dimlist");
                    entryGrid.entryRowClick(row);
                    entryGrid.selectRows(row);
                    //set基础信息
                    setDimInfo();
                    //设置视图
                    lockOrUnlockView();
                }
            }
        } else if ("uniquecheck".equals(actionId)) {
            // selectData is the comma-joined list of chosen row ids; a missing value clears
            // uniquecheckvalue, and the listed rows are then made mandatory.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData && returnData.size() > 0) {
                String _cacheStr = returnData.get("selectData") == null ? "" : (String) returnData.get("selectData");
                this.getModel().setValue("uniquecheckvalue", _cacheStr);
                BizModelServiceHelper.setPriorityValue(this, "uniquecheckvalue");
                BizModelServiceHelper.setPriorityText(this, "uniquecheck", false);
                //唯一性校验字段设为必录
                setIsMustInputAfterChoose(_cacheStr);
            }
        } else if ("addmember".equals(actionId)) {
            // The member grid is emptied before setMemberlistData, which fills rows from index 0.
            MultiF7Result multiF7Result = (MultiF7Result) closedCallBackEvent.getReturnData();
            if (multiF7Result != null) {
                this.getModel().deleteEntryData(ENTRYENTITY);
                List<EpbsSelectedMember> list = multiF7Result.getSelectedMemberList();
                setMemberlistData(list);
            }
        }
    }

    /**
     * 唯一性校验的是必录
     *
     * @param _cacheStr
     */
    private void setIsMustInputAfterChoose(String _cacheStr) {
        // Rows whose id is listed get ismustinput_l true; unlisted rows keep their value, so
        // dropping a field from the selection does not make it optional again. The header checkbox
        // is also set when the detail panel shows one of those rows.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");
        for (DynamicObject dynamicObject : dynamicObjects) {
            List<String> uniqueList = Arrays.stream(_cacheStr.split(",")).collect(Collectors.toList());
            if (uniqueList.contains(dynamicObject.getString("id"))) {
                dynamicObject.set("ismustinput_l", true);
                if (uniqueList.contains(this.getModel().getValue("idref"))) {
                    this.getModel().setValue("ismustinput", true);
                }
            }
        }
        this.lockOrUnlockView();
    }

    //保存维度成员列表
    private void addMemberData(long id, List<Map<String, String>> member) {
        // Converts the picker's member maps into cached six-column rows, replacing any list stored
        // under this id.
        LinkedHashMap<String, List<List<String>>> memberResult = getMemberFromCache(this.getPageCache(), MEMBER_CACHE);
        List<List<String>> listData = new ArrayList<>(member.size());
        for (int i = 0; i < member.size(); i++) {
            Map<String, String> map = member.get(i);
            //[成员id，成员名称，成员number，视图id，视图名称,范围]
            listData.add(Arrays.asList(map.get("memberid"), map.get("membername"), map.get("membernumber"), map.get("viewid"), map.get("viewname"), map.get("scope")));
        }
        memberResult.put(String.valueOf(id), listData);
        cacheMember(this.getPageCache(), memberResult, MEMBER_CACHE);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A click in dimlist loads the detail panel for that row; a click in the member grid
        // decides whether the member delete button is usable.
        String entryGridKey = ((EntryGrid) evt.getSource()).getKey();
        if ("dimlist".equals(entryGridKey)) {
            setDimInfo();
            lockOrUnlockView();
        } else if (ENTRYENTITY.equals(entryGridKey)) {
            // The delete button is disabled only when the clicked member is already a saved member
            // of this field in the model cache; an unknown model or an unsaved field leaves it
            // enabled, and with no model id known it is left unchanged.
            int dimlistRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
            DynamicObject dimlistRowEntity = this.getModel().getEntryRowEntity("dimlist", dimlistRowIndex);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, entryCurrentRowIndex);
            if (entryRowEntity == null) {
                return;
            }
            Long membernumber = entryRowEntity.getLong("memberid");
            //获取实体id
            String id = this.getPageCache().get(ID_CACHE);
            String soucreId = id;
            if (StringUtils.isBlank(id)) {
                soucreId = (String) this.getView().getFormShowParameter().getCustomParam("id");
            }
            if (StringUtils.isNotBlank(soucreId)) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                BizModelBean bizModelBean = modelCache.getBizModelById(Long.parseLong(soucreId));
                if (bizModelBean == null) {
                    setDelBtnTrue();
                    return;
                }
                RelationFieldBean relationFieldBean = bizModelBean.getRelationFieldMap().get(dimlistRowEntity.getLong("id"));
                if (relationFieldBean == null) {
                    setDelBtnTrue();
                    return;
                }
                List<RelationFieldDimsBean> dimMembers = relationFieldBean.getDimMembers();
                if (dimMembers.stream().anyMatch(q -> q.getMemberId().equals(membernumber))) {
                    //已保存的成员不可删除
                    setDelBtnFlase();
                } else {
                    setDelBtnTrue();
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String column = hyperLinkClickEvent.getFieldName();
        //行下标
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("dimtable_l".equals(column)) {
            // Nothing opens until the model has an id, from the show parameters or from a save on
            // this page.
            Long id = getId();
            if (IDUtils.isNull(id)) {
                String idCache = getPageCache().get(ID_CACHE);
                if (StringUtils.isNotBlank(idCache)) {
                    id = Long.parseLong(idCache);
                }
            }
            //未保存上一级不打开
            if (IDUtils.isNotNull(id)) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", rowIndex);
                //打开映射表分录界面
                Object dimensionL = entryRowEntity.get("dimension_l");
                Object basedata_l = entryRowEntity.get("basedata_l");
                if (!ObjectUtils.isEmpty(dimensionL) && !Objects.equals(dimensionL, 0L)) {
                    //维度引用类型
                    String type = entryRowEntity.getString("type_l");
                    String bizmodelL = entryRowEntity.getString("bizmodel_l");
                    // A type_l of "2" also requires a chosen source model before the manager page
                    // opens.
                    if ("2".equals(type) && (StringUtils.isBlank(bizmodelL) || Long.parseLong(bizmodelL) == 0L)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择模型。", "BizModelRelationFormPlugin_31", "epm-epbs-formplugin", new Object[0]));
                        return;
                    }
                    long dimId = Long.parseLong(dimensionL.toString());
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_dimension_manager"));
                    // The page id joins this page, the target form, the model id and the dimension
                    // id, so each model and dimension pair gets its own page id.
                    formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId() + id + dimId);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCustomParam("bizModelId", id);
                    formShowParameter.setCustomParam("dimensionId", dimId);
                    formShowParameter.setCustomParam("refBizModelId", bizmodelL);
                    formShowParameter.setCustomParam("type", type);
                    this.getView().showForm(formShowParameter);
                }
                // Base data is checked separately, so a row holding both a dimension and base data
                // opens two pages.
                if (!ObjectUtils.isEmpty(basedata_l) && !Objects.equals(basedata_l, 0L)) {
                    //打开基础资料
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("epbs_basedatalist");
                    formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId() + id + basedata_l);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCustomParam("basedataId", basedata_l);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * 初始化设置维度页签详情页面
     */
    private void setDimInfo() {
        // Copies the current grid row into the detail panel; all header writes happen between
        // beginInit and endInit, followed by a single refresh of the right panel.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
        this.getModel().beginInit();
        if (entryRowEntity != null) {
            getView().setEnable(true, "dimensionref", "type");
            getView().setVisible(false, "tipap");
            getView().setVisible(true, "baseinfoap");
            this.getModel().setValue("idref", entryRowEntity.get("id"));
            this.getModel().setValue("dimnumber", entryRowEntity.get("dimnumber_l"));
            this.getModel().setValue("dimname", entryRowEntity.get("dimname_l"));
            this.getModel().setValue("dimdescription", entryRowEntity.get("dimdescription_l"));
            String type = entryRowEntity.getString("type_l");
            // DIMLIB rows are resolved through sourcedim_l first; the resolved kind picks what is
            // filled: members for a dimension-library field, business domain or source model for a
            // MODEL field, only the type for the rest.
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                type = convertSourceDimToType(entryRowEntity.getString("sourcedim_l"));
            }
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                this.getModel().setValue("type", RelationTypeEnum.DIMLIB.getType());
                this.getModel().setValue("dimension", entryRowEntity.get("dimension_l"));
                this.getModel().setValue("sourcedim", type);
                //隐藏相关字段 参数 维度类型
                DimensionServiceHelper.setVisibleFlex(this, true, "sourcedim");
                //设置维度成员列表
                setMemberlistInfo();
            } else if (RelationTypeEnum.MODEL.getType().equals(type)) {
                this.getModel().setValue("type", RelationTypeEnum.DIMLIB.getType());
                this.getModel().setValue("sourcedim", type);
                //隐藏相关字段 参数 维度类型
                DimensionServiceHelper.setVisibleFlex(this, true, "sourcedim");
                // A non-empty businessdomainid_l marks an inherited field: the business-domain
                // picker shows and dimensionref and type become read-only.
                Object businessdomainidL = entryRowEntity.get("businessdomainid_l");
                if (!ObjectUtils.isEmpty(businessdomainidL)) {
                    this.getModel().setValue("businessdomainid", businessdomainidL);
                    this.getModel().setValue("sourcedim_yw", getSourceDimYwModel());
                    this.getView().setVisible(true, "businessdomainid");
                    this.getView().setVisible(false, "bizmodel");
                    //引用业务模型不可编辑
                    this.getView().setEnable(false, "dimensionref", "type");
                } else {
                    this.getView().setVisible(false, "businessdomainid");
                    this.getView().setVisible(true, "bizmodel");
                    this.getModel().setValue("dimensionref", null);
                }
                this.getModel().setValue("dimensionref", entryRowEntity.get("dimension_l"));
            } else {
                this.getModel().setValue("type", type);
                //隐藏相关字段 参数 维度类型
                DimensionServiceHelper.setVisibleFlex(this, true, "type");
            }
            this.getModel().setValue("bizmodel", entryRowEntity.get("bizmodel_l"));
            this.getModel().setValue("basedata", entryRowEntity.get("basedata_l"));
            this.getModel().setValue("isconnect", entryRowEntity.get("isconnect_l"));
            this.getModel().setValue("ismustinput", entryRowEntity.get("ismustinput_l"));
            this.getModel().setValue("datatye", entryRowEntity.get("datatye_l"));

        } else {
            // With no current row the tip panel replaces the detail panel and the member grid is
            // emptied.
            this.getView().setVisible(false, "baseinfoap");
            this.getView().setVisible(true, "tipap");
            this.getModel().setValue("dimnumber", null);
            this.getModel().setValue("dimname", null);
            this.getModel().setValue("dimdescription", null);
            this.getModel().deleteEntryData(ENTRYENTITY);
        }
        this.getModel().endInit();
        this.getView().updateView("splitpanel_right");
    }


    /**
     * 启用后view锁定
     */
    private void lockOrUnlockView() {
        // enable "1" locks the editing area and the enable buttons and greys the member buttons;
        // any other value unlocks, keeps datatye read-only, and enables the enable buttons only
        // when rows exist.
        if ("1".equals(String.valueOf(getModel().getValue("enable")))) {
            getView().setEnable(false, "fieldsetpanelap", "splitcontainer_outside", "btn_multisave", "saveenablemulti", BTN_ENABLE);
            Map<String, Object> map = new HashMap<>(1);
            map.put("fc", "#999");
            getView().updateControlMetadata("addmember", map);
            getView().updateControlMetadata("delmember", map);
            //enableflex可见
            setEnableflexVisible(true);
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
            //除了数据类型都可编辑
            getView().setEnable(true, "fieldsetpanelap", "splitcontainer_outside", "btn_multisave");
            getView().setEnable(false, "datatye");
            if (!entryEntity.isEmpty()) {
                getView().setEnable(true, "saveenablemulti", BTN_ENABLE);
            }
            //维度按钮可用
            Map<String, Object> map = new HashMap<>(1);
            map.put("fc", "#3987ed");
            getView().updateControlMetadata("addmember", map);
            getView().updateControlMetadata("delmember", map);
            //disableflex可见
            setEnableflexVisible(false);
        }

        //默认业务域维度不可被改变
        DynamicObject businessdomainid = (DynamicObject) this.getModel().getValue("businessdomainid");
        String isEnable = (String) this.getModel().getValue("isenable");
        if (isEnable != null) {
            if (businessdomainid == null && !"true".equals(isEnable)) {
                this.getView().setEnable(true, "type", "datatye", "sourcedim", "bizmodel", "dimensionref", "dimension");
            } else {
                this.getView().setEnable(false, "type", "datatye", "sourcedim", "bizmodel", "dimensionref", "dimension");
            }

        }

        //------------唯一性校验区域-----------
        //cube不为空
        String cubeNumber = (String) this.getModel().getValue("cubeNumber");
        if (StringUtils.isNotBlank(cubeNumber)) {
            String uniqStrs = this.getPageCache().get(SAVE_UNIQ_ID_CACHE);
            if (StringUtils.isNotBlank(uniqStrs)) {
                String dimMapStr = this.getPageCache().get(SAVE_ID_CACHE);
                List<Map<String, String>> dimMapList = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimMapStr, List.class);
                //重构前非必录项
                List<String> beforeNotMustList = dimMapList.stream().filter(map -> map.containsKey("ismustinput_l") && map.get("ismustinput_l").equals("false")).map(map -> map.get("id")).collect(Collectors.toList());
                String strId = String.valueOf(this.getModel().getValue("id"));
                String curUniqueStr = (String) this.getModel().getValue("uniquecheckvalue");
                List<String> curUniqueList = Arrays.asList(curUniqueStr.split(","));
                //必录项是否可编辑
                if (!curUniqueList.contains(strId) && !beforeNotMustList.contains(strId) && !StringUtils.isBlank(isEnable)) {
                    this.getView().setEnable(true, "ismustinput");
                } else {
                    this.getView().setEnable(false, "ismustinput");
                }
            }
        } else {
            String strId = String.valueOf(this.getModel().getValue("id"));
            String curUniqueStr = (String) this.getModel().getValue("uniquecheckvalue");
            List<String> curUniqueList = Arrays.asList(curUniqueStr.split(","));
            if (curUniqueList.contains(strId)) {
                this.getView().setEnable(false, "ismustinput");
            } else {
                this.getView().setEnable(true, "ismustinput");
            }
        }
    }

    /**
     * 设置删除按钮可用
     */
    private void setDelBtnTrue() {
        // Enables the member delete button and gives it the active text colour used by
        // lockOrUnlockView.
        getView().setEnable(true, "delmember");
        Map<String, Object> map = new HashMap<>(1);
        map.put("fc", "#3987ed");
        getView().updateControlMetadata("delmember", map);
    }

    /**
     * 设置删除按钮不可用
     */
    private void setDelBtnFlase() {
        // Disables the member delete button and gives it the grey text colour used for locked
        // controls.
        getView().setEnable(false, "delmember");
        Map<String, Object> map = new HashMap<>(1);
        map.put("fc", "#999");
        getView().updateControlMetadata("delmember", map);
    }

    /**
     * 切换启用/禁用面板显示
     */
    public void setEnableflexVisible(boolean flag) {
        // Shows enableflex when flag is true and disableflex otherwise, then enables both panels
        // after the swap.
        if (flag) {
            getView().setVisible(false, "disableflex");
            getView().setVisible(true, "enableflex");
        } else {
            getView().setVisible(false, "enableflex");
            getView().setVisible(true, "disableflex");
        }
        //disable和enable打开
        getView().setEnable(true, "disableflex", "enableflex");
    }

    /**
     * 启用按钮可用逻辑：未启用且存在数据行
     */
    private void setBtnEable() {
        // Example: enable "0" with 3 rows enables the button; enable "1", or no rows at all,
        // disables it.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        if (!"1".equals(String.valueOf(getModel().getValue("enable"))) && !entryEntity.isEmpty()) {
            getView().setEnable(true, BTN_ENABLE);
        } else {
            getView().setEnable(false, BTN_ENABLE);
        }
    }

    /**
     * 设置数据行，设置维度列表对应字段的值
     */
    private void setRowData(String field) {
        // Fields in list are pickers whose id is read from <field>_id; dimnumber and dimname are
        // not copied while empty.
        List<String> list = Arrays.asList("dimension", "bizmodel", "dimensionref", "basedata");
        List<String> mulistList = Arrays.asList("dimnumber", "dimname");
        //当前行下标
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        //获得当前行数据行
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
        if (entryRowEntity != null) {
            //编码和名称为空则不写入行
            //校验编码查重，对变更的编码
            if (mulistList.contains(field)) {
                Object value = this.getModel().getValue(field);
                if (ObjectUtils.isEmpty(value)) {
                    return;
                }
                // A changed number is checked against NUMBER_CACHE; on a clash the notice is shown
                // and the row keeps its old number.
                if ("dimnumber".equals(field)) {
                    //校验编码重复问题
                    String str = checkNumber(entryRowEntity.getString("dimnumber_l"), field);
                    if (StringUtils.isNotBlank(str)) {
                        this.getView().showTipNotification(str);
                        return;
                    }
                }
            }
            //值_id结尾
            String realField = field;
            // Example: basedata reads basedata_id and writes basedata_l; dimensionref reads
            // dimensionref_id but writes dimension_l, so a reference and a plain dimension share
            // one row column.
            if (list.contains(field)) {
                realField = realField + "_id";
            }
            if ("dimensionref".equals(field)) {
                this.getModel().setValue("dimension_l", this.getModel().getValue(realField), entryCurrentRowIndex);
            } else {
                this.getModel().setValue(field + "_l", this.getModel().getValue(realField), entryCurrentRowIndex);
                // Choosing another source model clears the reference picker and the row's
                // dimension, since the old dimension was picked from the previous model.
                if ("bizmodel".equals(field)) {
                    //清空选择引用业务模型时候选择的维度
                    this.getModel().setValue("dimensionref", null);
                    this.getModel().setValue("dimension_l", "", entryCurrentRowIndex);
                }
            }
            //根据类型取维度表编码
            Object type = this.getModel().getValue("type");
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                Object sourcedim = this.getModel().getValue("sourcedim");
                type = sourcedim;
            }
            //返回数据table
            String dimtableData = "";
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
                if (dimension != null) {
                    dimtableData = dimension.getString("number");
                }
            } else if (RelationTypeEnum.MODEL.getType().equals(type)) {
                DynamicObject dimensionref = (DynamicObject) this.getModel().getValue("dimensionref");
                if (dimensionref != null) {
                    dimtableData = dimensionref.getString("number");
                }
            } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                DynamicObject basedata = (DynamicObject) this.getModel().getValue("basedata");
                if (basedata != null) {
                    dimtableData = basedata.getString("number");
                }
            }
            this.getModel().setValue("dimtable_l", dimtableData, entryCurrentRowIndex);
            //标记为已修改
            this.getModel().setValue("changetype", "2", entryCurrentRowIndex);
        }
    }

    /**
     * Returns empty text when the number is unchanged or free, and when free drops the old number
     * from NUMBER_CACHE. Example: row "a" renamed to "b" with {a, c} cached leaves {c}; renamed to
     * "c" returns the duplicate message.
     */
    private String checkNumber(String dimnumber_l, String field) {
        String msg = "";
        String newNumber = this.getModel().getValue(field).toString();
        //两个不一样做编码查重
        if (!dimnumber_l.equals(newNumber)) {
            //验证编码重复
            Set<String> numberSet = getDataSet(NUMBER_CACHE);
            if (numberSet.contains(newNumber)) {
                msg = String.format(ResManager.loadKDString("编码“%s“不能重复。", "BizModelRelationFormPlugin_32", "epm-epbs-formplugin", new Object[0]), newNumber);
            } else {
                numberSet.remove(dimnumber_l);
                this.getPageCache().put(NUMBER_CACHE, String.join(",", numberSet));
            }
        }
        return msg;
    }

    /**
     * 获取F7选择模型id
     *
     * @return
     */
    private Long getMultiModelId() {
        // Id of the bizmodel picker; beforeF7Select treats 0 as no model chosen.
        return (Long) this.getModel().getValue("bizmodel_id");
    }

    //从缓存获取已选择的维度   <维度id,[编码,名称,状态]>
    LinkedHashMap<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache, String keyCache) {
        // Decodes Base64, unzips and parses the JSON written by cacheSelect; an absent or empty
        // entry yields a new empty map, so callers can add entries and write back without null
        // checks. Generic types are not checked while parsing.
        String _cacheStr = pageCache.get(keyCache);
        LinkedHashMap<String, List<String>> selectDatas;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            selectDatas = new LinkedHashMap<>();
        }
        return selectDatas;
    }

    /**
     * 缓存选择的维度
     */
    public void cacheSelect(@NotNull IPageCache pageCache, Map<String, List<String>> selectDatas, String keyCache) {
        // An empty map removes the key instead of storing an empty value; getSelectedIdsFromCache
        // reads that back as an empty map.
        if (null == selectDatas || selectDatas.isEmpty()) {
            pageCache.remove(keyCache);
        } else {
            pageCache.put(keyCache, SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectDatas))));
        }
    }


    //从缓存获取已选择的维度成员    <维度id,维度成员的list<list>>
    LinkedHashMap<String, List<List<String>>> getMemberFromCache(@NotNull IPageCache pageCache, String keyCache) {
        // Same encoding as getSelectedIdsFromCache, but each value is a list of six-column member
        // rows.
        String _cacheStr = pageCache.get(keyCache);
        LinkedHashMap<String, List<List<String>>> selectDatas;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            selectDatas = new LinkedHashMap<>();
        }
        return selectDatas;
    }

    public void cacheMember(@NotNull IPageCache pageCache, LinkedHashMap<String, List<List<String>>> selectDatas, String keyCache) {
        // Mirrors cacheSelect for member lists: empty removes the key, otherwise JSON is
        // compressed and Base64-encoded.
        if (null == selectDatas || selectDatas.isEmpty()) {
            pageCache.remove(keyCache);
        } else {
            pageCache.put(keyCache, SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectDatas))));
        }
    }

    /**
     * 获取行所有维度编码
     *
     * @return
     */
    public String getAllDimNum() {
        // Numbers of every row, saved or not; duplicates collapse and order is not fixed, so rows
        // a, b, a give "a,b" or "b,a".
        Set<String> numberSet = new HashSet<>();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
        for (DynamicObject dynamicObject : entryEntity) {
            String numberL = dynamicObject.getString("dimnumber_l");
            numberSet.add(numberL);
        }
        return String.join(",", numberSet);
    }


    /**
     * 将缓存的字符串转换为set集合,方便集合操作
     **/
    public Set<String> getDataSet(String cacheName) {
        // Splits comma-joined cache text into a mutable set; absent or empty text gives an empty
        // set, and a value containing a comma comes back split in two.
        String numberStr = this.getPageCache().get(cacheName);
        Set<String> numberSet = new HashSet<>();
        if (StringUtils.isNotEmpty(numberStr)) {
            numberSet = new HashSet<>(Arrays.asList(numberStr.split(",")));
        }
        return numberSet;
    }

    /**
     * 唯一性校验页面
     */
    private void showPriorityEdit(String key) {
        // Sends the current rows to the uniqueness dialog, except when a saved uniqueness list
        // exists: then only snapshot rows whose ids are in that list are sent. The result returns
        // in closedCallBack under the key passed in.
        String jsonString = SerializationUtils.toJsonString(createDimMap());
        //已保存数据修改后进入，传递修改前数据但是过滤，剔除删除的字段
        String saveIds = this.getPageCache().get(SAVE_UNIQ_ID_CACHE);
        if (StringUtils.isNotBlank(saveIds)) {
            String dimMapStr = this.getPageCache().get(SAVE_ID_CACHE);
            List<Map<String, String>> dimMapList = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimMapStr, List.class);
            List<Map<String, String>> dimMapListAtLast = new ArrayList<>();
            List<String> saveList = Arrays.asList(saveIds.split(","));
            for (Map<String, String> stringStringMap : dimMapList) {
                String id = stringStringMap.get("id");
                if (saveList.contains(id)) {
                    dimMapListAtLast.add(stringStringMap);
                }
            }
            jsonString = SerializationUtils.toJsonString(dimMapListAtLast);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_uniquecheckref"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("dimlist", jsonString);
        formShowParameter.setCustomParam(PRIORITY_CACHE, getModel().getValue("uniquecheckvalue"));
        //区分类型
        formShowParameter.setCustomParam("type", "1");
        // The page id joins this page and the dialog form, so this page uses one page id for the
        // dialog.
        formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 将维度列表行转换为map列表
     *
     * @return
     */
    private List<Map<String, String>> createDimMap() {
        // One string map per row; ismustinput_l is stored as "true" or "false" text, which
        // lockOrUnlockView matches against "false".
        List<Map<String, String>> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        for (DynamicObject dim : entryEntity) {
            Map map = new HashMap<>();
            map.put("id", String.valueOf(dim.get("id")));
            map.put("dimnumber_l", dim.get("dimnumber_l"));
            map.put("dimname_l", dim.get("dimname_l"));
            map.put("type_l", dim.get("type_l"));
            map.put("sourcedim_l", dim.get("sourcedim_l"));
            map.put("dimtable_l", dim.get("dimtable_l"));
            map.put("dimdescription_l", dim.get("dimdescription_l"));
            //必录项
            map.put("ismustinput_l", String.valueOf(dim.get("ismustinput_l")));
            result.add(map);
        }
        return result;
    }


}
