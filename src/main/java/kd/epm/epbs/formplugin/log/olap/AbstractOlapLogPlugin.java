/*
 * Backs a list form that queries operation logs of a multidimensional cube in one of two modes,
 * chosen from the parent form id. Audit mode fetches the first page of audit records. Trace mode
 * queries data-change traces once for every combination of the selected dimension members. The
 * grid columns, including one column per dimension, are built at run time from two static column
 * lists and the subclass's dimension list, in the same shape for the entity type, the grid
 * metadata and the bound grid controls. Dimension filters are text F7 fields keyed "f7_" plus the
 * lowercase dimension number; their key-to-dimension mapping and the chosen member ids and numbers
 * are kept in the page cache between requests. The show-log and refresh buttons validate the form
 * and the member combination count, then fill the grid; a refresh only reloads when the query
 * equals the one cached by the last load.
 */
package kd.epm.epbs.formplugin.log.olap;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogBill;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.log.OlapLogHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维库操作日志
 *
 */
public abstract class AbstractOlapLogPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {

    /**
     * Audit searches always request this first page; only one page of results is shown.
     */
    private static final int DEFAULT_PAGE = 1;
    protected static final Log log = LogFactory.getLog(AbstractOlapLogPlugin.class);

    /**
     * Model property keys of the filter panel fields; MODEL holds the selected model (体系) and
     * drives getModelId checks.
     */
    public static final String MODEL="model";
    public static final String START_DATETIME="startdatetime";
    public static final String END_DATETIME="enddatetime";
    public static final String TRANSACTIONTYPE="transactiontype";
    public static final String USERS="users";
    public static final String DIMENSION_LIST="dimensionList";
    public static final String OPTYPE_LIST="opTypeList";
    public static final String CUBENUMBER="cubeNumber";
    public static final String MEMBER_MAP="memberMap";
    public static final String BARITEMSHOWLOG="baritemshowlog";
    public static final String BARITEMREFRESH="baritemrefresh";
    public static final String BARITEMRESET="baritemreset";
    /**
     * Key of the fieldset panel that is rebuilt at run time to hold one member F7 field per
     * dimension.
     */
    private static final String SEL_MEMBER_AP = "selmemberap";
    /**
     * Prefix shared by every dimension F7 field key, by its page cache entries and by its
     * closed-callback action id; click, closedCallBack, onGetControl and clearDimSelect recognise
     * dimension fields by it.
     */
    public static final String all_f7_key_prefix = "f7_";
    private static final String LISTFLEX = "listflex";

    public static final String PAGE_TYPE = "type";

    public static final String PAGE_TYPE_AUDIT = "1";
    public static final String PAGE_TYPE_TRACE = "2";
    public static final String OPTYPE_CATEGORY = "olapoptype";

    public static final String OPTYPE_APPNUM = "olapoptype_appnum";

    /**
     * Callback id of the "large member range" confirmation raised by validateQueryParam;
     * confirmCallBack reruns the load when the user accepts.
     */
    private static final String ValidateQueryParam = "ValidateQueryParam";

    /**
     * Page cache key that remembers whether the interrupted load was a refresh, so the confirmed
     * rerun keeps the same mode.
     */
    private static final String IsRefresh = "IsRefresh";

    /**
     * Lazily loaded map from F7 field key to dimension number, for example "f7_entity" to
     * "Entity"; filled by addF7Items and restored by getDimMapping from the page cache or the show
     * parameter.
     */
    private Map<String, String> dim_f7Key;

    /**
     * Page cache key holding the serialized form of dim_f7Key, written by cacheF7MappingKey.
     */
    public static final String F7_MAPPING_CACHE = "f7_mapping_cache";
    /**
     * Suffix added to an F7 key to form the cache key of the selected member ids; the bare F7 key
     * holds the member numbers.
     */
    public static final String _ID = "_id";

    private static final String ENTRYENTITY = "entryentity";

    private static final String COL_EVENTID = "eventid";

    private static final String COL_IPFIELD = "ipfield";

    private static final String COL_OPUSER = "opuser";

    private static final String COL_OPTYPE="transaction";

    private static final String COL_OPTIME="optime";

    private static final String COL_AMOUNT = "amount";

    private static final String COL_OPTARGET="optargetinfo";

    /**
     * Trace-mode columns that render as hyperlinks and open the detail form in hyperLinkClick.
     */
    private static final String COL_TRACEID="traceid";
    private static final String COL_TRANSACTIONID="transactionid";

    /**
     * Page cache key of the JSON form of the last executed AuditLogQueryParam, compared on refresh
     * and removed by reset.
     */
    private static final String KEY_LAST_TIMEQUERYPARAM="lastTimeQueryParam";

    public static final String FIRST_VISIT_FLAG="firstvisitPage";

    /**
     * Audit-mode grid columns as key, localized caption and editor class; TextEdit and
     * DateTimeEdit become single columns, while Container stands for a column group with one text
     * column per dimension.
     */
    private static final List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> ColumnListAudit = Lists.newArrayList(
            new ThreeTuple<>(COL_EVENTID, new MultiLangEnumBridge("事件ID", "AbstractOlapLogPlugin_1","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_OPUSER, new MultiLangEnumBridge("用户", "AbstractOlapLogPlugin_2","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_IPFIELD, new MultiLangEnumBridge("IP地址", "AbstractOlapLogPlugin_3","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_OPTYPE, new MultiLangEnumBridge("操作", "AbstractOlapLogPlugin_4","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_OPTIME, new MultiLangEnumBridge("操作时间", "AbstractOlapLogPlugin_5","epm-epbs-formplugin"), DateTimeEdit.class),
            new ThreeTuple<>(COL_AMOUNT, new MultiLangEnumBridge("金额", "AbstractOlapLogPlugin_6","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>("dimcomplex", new MultiLangEnumBridge("维度组合", "AbstractOlapLogPlugin_7","epm-epbs-formplugin"), Container.class)
    );

    /**
     * Trace-mode grid columns in the same form as the audit list; the amount column is captioned
     * as a value and the last two columns are hyperlinks.
     */
    private static final List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> ColumnListTrace = Lists.newArrayList(
            new ThreeTuple<>(COL_OPUSER, new MultiLangEnumBridge("用户", "AbstractOlapLogPlugin_2","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_OPTYPE, new MultiLangEnumBridge("操作", "AbstractOlapLogPlugin_4","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_OPTARGET, new MultiLangEnumBridge("操作对象", "AbstractOlapLogPlugin_8","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_OPTIME, new MultiLangEnumBridge("操作时间", "AbstractOlapLogPlugin_5","epm-epbs-formplugin"), DateTimeEdit.class),
            new ThreeTuple<>(COL_AMOUNT, new MultiLangEnumBridge("值", "AbstractOlapLogPlugin_9","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>("dimcomplex", new MultiLangEnumBridge("维度组合", "AbstractOlapLogPlugin_7","epm-epbs-formplugin"), Container.class),
            new ThreeTuple<>(COL_TRACEID, new MultiLangEnumBridge("操作日志", "AbstractOlapLogPlugin_10","epm-epbs-formplugin"), TextEdit.class),
            new ThreeTuple<>(COL_TRANSACTIONID, new MultiLangEnumBridge("多维指令", "AbstractOlapLogPlugin_11","epm-epbs-formplugin"), TextEdit.class)
    );
    /**
     * Show parameter captured in loadCustomControlMetas or on first use of getFormShowParameter,
     * so it is available where getView may not yet be set.
     */
    private FormShowParameter formShowParameter = null;

    /**
     * Column keys whose cells are hyperlinks; used both when building the grid metadata and when
     * filtering hyperlink clicks.
     */
    private static final Set<String> OlapHyperlinkFields= Sets.newHashSet(COL_TRACEID,COL_TRANSACTIONID);



    /**
     * Binds the run-time grid column controls during initialization, so that the dynamic entry
     * columns exist as controls before the form uses the grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        beforeBindEntryGrid(ENTRYENTITY);
    }

    /**
     * Replaces the form's entity type with one that carries the dynamic dimension F7 properties on
     * the main entity and the dynamic grid columns on the entry.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Works on a clone, so the registrations below are made on the returned copy rather
            // than on the original type passed in the event; a failed clone is rethrown unchecked.
            MainEntityType entityType = (MainEntityType)e.getOriginalEntityType().clone();
            registDimDynamicProps(entityType);
            registEntryEntityDynamicProps(entityType);
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Model id comes from the KEY_MODEL_ID show parameter, not from the MODEL field; changing the
     * field reopens the page with a new parameter through switchPage.
     */
    @Override
    public long getModelId() {
        return IDUtils.toLong(getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * Writes the row count label: when more records exist than are listed, for example total 250
     * and size 100, it reads "共250条, 列出100条"; otherwise only the total is shown.
     */
    private void putListtips(long total, long size ) {
        Label title = this.getControl("listtips");
        if(total > size){
            title.setText(ResManager.loadResFormat("共%1条, 列出%2条","AbstractOlapLogPlugin_12","epm-epbs-formplugin",total, size));
        }else{
            title.setText(ResManager.loadResFormat("共%1条","AbstractOlapLogPlugin_13","epm-epbs-formplugin",total));
        }
    }

    /**
     * 注册成员字段
     * @param newMainType
     */
    private void registDimDynamicProps(MainEntityType newMainType) {
        // Registers a text property on the main entity for each F7 key in the dimension mapping,
        // so model values can be stored under keys such as "f7_entity"; getDimMapping must already
        // be populated for any field to appear.
        Iterator<String> iterator = getDimMapping().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            TextProp fieldprop = new TextProp();
            fieldprop.setName(key);
            // Unlike the grid columns, these properties are not marked db-ignored.
            fieldprop.setDbIgnore(false);
            newMainType.registerSimpleProperty(fieldprop);
        }
    }

    /**
     * Adds one entry property per grid column, matching what createEntryAp builds: TextEdit
     * columns become text properties, DateTimeEdit columns datetime properties, and the Container
     * group one text property per dimension keyed by its lowercase number.
     */
    protected void registEntryEntityDynamicProps(MainEntityType newMainType) {
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(ENTRYENTITY);
        List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> columnList = getColumnList();
        List<Dimension> dims = getDimensionList();
        for (ThreeTuple<String, MultiLangEnumBridge, Class<?>> field : columnList) {
            String fieldKey = field.item1;
            if (field.item3 == TextEdit.class) {
                entryType.registerSimpleProperty(getFieldProp(fieldKey, TextProp.class));
            } else if (field.item3 == DateTimeEdit.class) {
                entryType.registerSimpleProperty(getFieldProp(fieldKey, DateTimeProp.class));
            } else if (field.item3 == Container.class && CollectionUtils.isNotEmpty(dims)) {
                for (Dimension dim : dims) {
                    String dimNumber = dim.getNumber().toLowerCase(Locale.ROOT);
                    entryType.registerSimpleProperty(getFieldProp(dimNumber, TextProp.class));
                }
            }
        }
        // Runs after the columns are registered so the entry's display name can be set on the same
        // entity type.
        modifyExportFileName(newMainType);
    }
    /**
     * 设置导出文件名（分录显示名称）
     * @param newMainType
     */
    private void modifyExportFileName(MainEntityType newMainType){
        // The entry's display name is used as the export file name, so it is set per mode: audit
        // log name in audit mode, data change log name otherwise.
        String exportFileName ="";
        if(isAuditLog()){
            exportFileName = ResManager.loadKDString("审计日志", "AbstractOlapLogPlugin_14","epm-epbs-formplugin");;
        }else{
            exportFileName = ResManager.loadKDString("多维数据变动日志", "AbstractOlapLogPlugin_15","epm-epbs-formplugin");;
        }
        newMainType.getProperty(ENTRYENTITY).getDisplayName().setLocaleValue(exportFileName);
    }



    /**
     * Creates a property of the requested class by reflection; any instantiation failure is logged
     * and rethrown as a KDBizException.
     */
    private <T extends FieldProp> T getFieldProp(final String propName, Class<T> clazz) {
        T prop = null;
        try {
            prop = clazz.newInstance();
        } catch (Exception e) {
            log.error("getFieldProp newInstance error",e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        prop.setName(propName);
        prop.setAlias("");
        // Grid columns are db-ignored, have no default value and are flagged exportable so the
        // export button includes them.
        prop.setDbIgnore(true);
        prop.setDefValue(null);
        prop.setFeatures(FeatureOption.Exportable.getValue());
        return prop;
    }

    /**
     * Runs the query once validation has passed: it clears the grid, builds an AuditLogQueryParam
     * from the form fields and params, and dispatches to the trace path or the audit path.
     */
    private void loadEntityData(boolean isRefresh,  Map<String, Object> params) {
        // The grid is emptied before anything else, so an aborted refresh below also leaves the
        // grid empty.
        clearEntity();
        DynamicObjectCollection usersDyn = (DynamicObjectCollection)getModel().getValue(USERS);
        Map<String, Set<String>> dimMemberMap = (Map<String, Set<String>>)params.get(MEMBER_MAP);
        List<Dimension> dimensionList = this.getDimensionList();
        Map<String, String> opTypeMap = (Map<String, String>)params.get(OPTYPE_LIST);
        IOlapLogListFunction function = this.getCustomFunction();
        // Start and end times come straight from the form fields; the end time may still be null
        // here.
        AuditLogQueryParam queryParam = new AuditLogQueryParam(this.getModelId(), this.getCubeNumber(),(Date)this.getModel().getValue(START_DATETIME), (Date)this.getModel().getValue(END_DATETIME));
        // Selected users become an array of their base data ids; with no users the query carries
        // no user filter.
        if(CollectionUtils.isNotEmpty(usersDyn)) {
            queryParam.setUserIds(usersDyn.stream().map((e) -> {
                return e.getLong("fbasedataid_id");
            }).toArray((size) -> {
                return new Long[size];
            }));
        }

        // Chosen operation types are joined by comma, for example "save,delete", and only set as a
        // tag when at least one is chosen.
        MulBasedataDynamicObjectCollection optypeModel = (MulBasedataDynamicObjectCollection)this.getModel().getValue(TRANSACTIONTYPE);
        String transactiontype = optypeModel.stream().map((e) ->
                e.getDynamicObject("fbasedataid").getString("number")
        ).collect(Collectors.joining(","));
        if(StringUtils.isNotEmpty(transactiontype)) {
            queryParam.setTransactionTag(transactiontype);
        }

        queryParam.setDimMemberMap(dimMemberMap);
        queryParam.setDimensionList(dimensionList);
        queryParam.setFunction(function);

        // On refresh, the new query is compared with the JSON of the last executed one; any change
        // in filters aborts with a hint telling the user to press show log instead.
        if(isRefresh) {
            AuditLogQueryParam lastTimeQueryParam = JSONUtils.parse(getLastTimeQueryParam(), AuditLogQueryParam.class);
            if(!queryParam.equals(lastTimeQueryParam)){
                this.getView().showTipNotification(ResManager.loadKDString("检测到查询条件已发生变化，请点击显示日志按钮显示数据。","AbstractOlapLogPlugin_16","epm-epbs-formplugin"));
                return;
            }
        }

        // The query is cached only after the refresh check, so the cache always holds the last
        // query that actually ran.
        this.getPageCache().put(KEY_LAST_TIMEQUERYPARAM, JSONUtils.toString(queryParam));
        // Trace mode: results come from the cube trace service; success is shown only if no query
        // error was reported.
        if (!isAuditLog()) {
            // 处理多维库数据联查
            if(loadEntityDataByOlapData(params,queryParam)) {
                showSuccess();
            }
            return;
        }

        //审计日志
        //结束日期为空时，设置成当前时间
        if(queryParam.getEndTime()== null){
            // Audit searches need an end bound, so an empty end time means up to now.
            queryParam.setEndTime(new Date());
        }
        // Only the first page of the configured page size is fetched; the label then shows how
        // many of the total were listed.
        Page<AuditLogBill> pageBill = OlapAuditServiceHelper.search(queryParam,DEFAULT_PAGE,OlapLogHelper.getPageSize());
        this.putInPage(pageBill,opTypeMap);
        // A message on the page result, if any, is shown as a tip in place of the success notice.
        if(StringUtils.isNotEmpty(pageBill.getMessage())){
            getView().showTipNotification(pageBill.getMessage());
        }else{
            showSuccess();
        }
    }

    /**
     * 审计日志，放到分页组件中
     * @param pageBill
     */
    public void putInPage(Page<AuditLogBill> pageBill, Map<String, String> operateTypeMap){
        // Fills the grid with one row per record of the page; records and rows are matched by
        // index, which holds because exactly that many rows are created.
        putListtips(pageBill.getTotal(),pageBill.getSize());
        final IDataModel model= getModel();
        model.deleteEntryData(ENTRYENTITY);
        // Ensures the data entity is loaded after the rows were deleted.
        model.getDataEntity(true);
        if(!pageBill.getRecords().isEmpty()){
            model.beginInit();
            // Rows are created in a batch between beginInit and endInit and filled directly on the
            // data objects.
            model.batchCreateNewEntryRow(ENTRYENTITY, pageBill.getRecords().size());
            model.endInit();
            DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject entity = entryRows.get(i);
                AuditLogBill auditLogBill = pageBill.getRecords().get(i);
                entity.set(COL_EVENTID, auditLogBill.getEventId());
                entity.set(COL_OPUSER, auditLogBill.getUserDy());
                entity.set(COL_IPFIELD, auditLogBill.getIp());
                if(auditLogBill.getOperateType()!=null){
                    entity.set(COL_OPTYPE, getOpTypeDesc(operateTypeMap, auditLogBill.getOperateType(), auditLogBill.getTransactionType()));
                }
                entity.set(COL_OPTIME, auditLogBill.getOperateTime());
                entity.set(COL_AMOUNT, auditLogBill.getNewValue());
                // Keys of this map are used as entry property names, so they must match the
                // lowercase dimension columns registered for the grid.
                Map<String, String> dimMemberToDojMap = auditLogBill.getDimMemberToDojMap();
                for (Map.Entry<String, String> entry : dimMemberToDojMap.entrySet()) {
                    entity.set(entry.getKey(), entry.getValue());
                }

            }
            getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Returns the custom show parameters from the view when present, else from the captured show
     * parameter, else an empty map.
     */
    private Map<String, Object> getQueryParam(){
        if(null!=getView()){
            return this.getView().getFormShowParameter().getCustomParams();
        }

        if(null!=formShowParameter){
            return formShowParameter.getCustomParams();
        }

        return Collections.emptyMap();
    }

    /**
     * Caches the view's show parameter on first use; if loadCustomControlMetas already captured
     * one, that one is kept.
     */
    protected FormShowParameter getFormShowParameter() {
        if (formShowParameter==null) {
            this.formShowParameter = this.getView().getFormShowParameter();
        }
        return this.formShowParameter;
    }

    /**
     * Supplies the client with the column metadata of the dynamic grid and captures the show
     * parameter from the event source.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        this.formShowParameter = (FormShowParameter)e.getSource();
        //注册分录表格
        e.getItems().add(this.getCustomEntryEntity(ENTRYENTITY));
    }

    /**
     * Packs the grid id and the "columns" part of the generated control metadata into the map the
     * client expects.
     */
    private Map<String, Object> getCustomEntryEntity(String entryId) {
        Map<String, Object> mapEntry = new HashMap<>(16);
        EntryAp entryAp  = createEntryAp(entryId);
        mapEntry.put("id", entryId);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        return mapEntry;
    }

    /**
     * Opens a modal detail form when a trace id or transaction id cell is clicked; clicks on other
     * columns are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String col =evt.getFieldName();
        if(!OlapHyperlinkFields.contains(col)){
            return;
        }
        String value =(String)getModel().getValue(col,evt.getRowIndex());
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId(getEntityNumberWithOlapLogMsg());
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("cubeNumber",getCubeNumber());
        formparam.setCustomParam("KEY_MODEL_ID",getModelId());
        // The clicked column key is passed as the parameter name, for example "traceid" with the
        // hex trace id, so the detail form can tell which link was followed.
        formparam.setCustomParam(col,value);
        ThreeTuple<String, MultiLangEnumBridge, Class<?>> column =
                getColumnList().stream().filter(e -> Objects.equals(col, e.item1)).findFirst().orElseGet(()->null);
        formparam.setCaption(null!=column?column.item2.loadKDString():"");
        this.getView().showForm(formparam);
    }

    /**
     * Form id of the detail dialog opened from the hyperlink columns; subclasses may override it.
     */
    protected String getEntityNumberWithOlapLogMsg() {
        return "epbs_olap_log_msg";
    }

    /**
     * Number of the cube whose logs are queried; passed to the query and to the detail dialog.
     */
    protected abstract String getCubeNumber();

    /**
     * Trace-mode load: queries traces for each member combination, enriches them with operation
     * log details, resolves member display data, then appends one row per trace and returns false
     * only when a query reported an error.
     */
    private boolean loadEntityDataByOlapData(Map<String, Object> params, AuditLogQueryParam queryParam) {
        Long modelId = queryParam.getModelId();
        Date startTime = queryParam.getStartTime();
        List<Long> userDojs = Lists.newArrayList();
        if(null!=queryParam.getUserIds()){
            for(long user: queryParam.getUserIds()){
                userDojs.add(user);
            }
        }
        String transactiontype = queryParam.getTransactionTag();
        // Copies each dimension's member set into a list, keyed by dimension number, as input for
        // the cartesian product.
        Map<String, List<String>> dimMemberMap = queryParam.getDimMemberMap().entrySet().stream().collect(Collectors.toMap(e->e.getKey(), e-> e.getValue().stream().collect(Collectors.toList())));
        List<Dimension> dimensionList = queryParam.getDimensionList();
        Map<String, String> opTypeMap = (Map<String, String>)params.get(OPTYPE_LIST);
        Map<String, String> opTargetList = this.getOpTargetList();
        IOlapLogListFunction function = queryParam.getFunction();
        // Page size of each trace query comes from the POlapLogSize system parameter.
        int pageSize = ParamSettingServiceHelper.getInt(0L,"POlapLogSize");
        List<TransactionTraceInfo> allList =Lists.newArrayList();
        boolean isError = false;
        String nextToken ="";
        // One group per combination of selected members; for example, 2 entity members and 3
        // account members give 6 groups, each a map from dimension number to a single member
        // number.
        List<Map<String,String>> dimMemberGroups = OlapLogHelper.cartesianDimMember(dimMemberMap);
        int groupIndex=0;
        for(Map<String,String> group:dimMemberGroups){
            // Each group is queried separately from the same start time, always with an empty
            // paging token, so only the first page of each group is read.
            OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(modelId, queryParam.getCubeNumber(), group, DateTimeUtils.format(startTime), pageSize, nextToken);
            // The helper decides whether the result is an error and reports it on the view; the
            // first error stops the load with no rows added.
            isError = OlapOpLogHelper.queryTraceError(res, getView());
            if(isError){
                return false;
            }
            if(CollectionUtils.isNotEmpty(res.getInfoList())) {
                for (TransactionTraceInfo e : res.getInfoList()) {
                    // Each trace remembers the index of its group, so its row can later show the
                    // member combination it belongs to.
                    e.setGroupIndex(groupIndex);
                }
                allList.addAll(res.getInfoList());
            }
            groupIndex++;
        }

        // Nothing found is still a success; the grid stays empty.
        if (CollectionUtils.isEmpty(allList)) {
            return true;
        }

        // 填充操作对象 操作类型、操作用户
       getTraceOpLogService().fillTracemsg(allList, userDojs,transactiontype);
        // Checked again after the enrichment call, because the list may be empty by then; the grid
        // then stays empty and true is returned.
        if (CollectionUtils.isEmpty(allList)) {
            return true;
        }

        // For each dimension, loads the member objects of all selected members once, keyed by the
        // member number after the custom function's adjustment, to avoid a lookup per row.
        Map<String, Map<String, DynamicObject>> dimMemberDynMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for(Dimension dim : dimensionList) {
            // The same dealMemberNumber adjustment is applied here and when rows are filled, so
            // the keys of this lookup and of the later gets agree.
            Set<String> memberNums = dimMemberMap.get(dim.getNumber()).stream()
                    .map(e->null!=function?function.dealMemberNumber(dim.getNumber(), e):e)
                    .collect(Collectors.toSet());
            dimMemberDynMap.put(dim.getNumber(), ModelUtil.getDimMemberDyn(modelId, dim, memberNums));
        }
        // Rows are appended after any existing rows, starting at the current row count.
        int index = getModel().getEntryRowCount(ENTRYENTITY);
        getModel().beginInit();
        // All rows are created in one batch, and values are set per row by index afterwards.
        getModel().batchCreateNewEntryRow(ENTRYENTITY, allList.size());
        getModel().endInit();
        for (TransactionTraceInfo tti : allList) {
            getModel().setValue(COL_OPUSER, tti.getOpLog().getUsername(), index);
            getModel().setValue(COL_OPTIME, tti.getTime(), index);
            getModel().setValue(COL_AMOUNT, tti.getValue(), index);
            getModel().setValue(COL_OPTYPE, getOpTypeDesc(opTypeMap, tti.getOpLog().getOptype(),null), index);
            String optarget = getOpTargetDesc(opTargetList, tti.getOpLog().getOptarget());
            // Operation target is shown as description, colon, target number, for example
            // "Dimension:Entity"; a missing number leaves "Dimension:" and a missing description
            // leaves the cell empty.
            getModel().setValue(COL_OPTARGET, StringUtils.isNotEmpty(optarget) ? Joiner.on(":").join(optarget,null!=tti.getOpLog().getOptargetnum()?tti.getOpLog().getOptargetnum():"") : "", index);
            // Trace ids are shown in hex, the form the detail dialog receives through the
            // hyperlink.
            getModel().setValue(COL_TRACEID, null!=tti.getTraceId()?TraceIdUtil.idToHex(tti.getTraceId()):"", index);
            getModel().setValue(COL_TRANSACTIONID, tti.getTransactionId(), index);

            // Fills each dimension column, keyed by the lowercase dimension number, with the
            // member text of this trace's group.
            for(Map.Entry<String, String> entry : dimMemberGroups.get(tti.getGroupIndex()).entrySet()){
                String memberNumber = null!=function?function.dealMemberNumber(entry.getKey(), entry.getValue()):entry.getValue();
                DynamicObject member = dimMemberDynMap.get(entry.getKey()).get(memberNumber);
                getModel().setValue(entry.getKey().toLowerCase(Locale.ROOT), ModelUtil.getMemberInfoStr(memberNumber, member), index);
            }
            index++;
        }

        getView().updateView(ENTRYENTITY);
        // The label shows the full count as both total and listed, since everything fetched is
        // shown.
        this.putListtips(allList.size(), allList.size());
        return true;
    }
    /**
     * Service that fills operation log details on the traces; overridable to supply another
     * service.
     */
    protected TraceOpLogService getTraceOpLogService() {
        return TraceOpLogService.getInstance();
    }
    /**
     * Maps an operation type code to its display name through the given map; a code missing from
     * the map yields null. The third argument is unused here and open to overrides.
     */
    protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype,String formId) {
        return opTypeMap.get(optype);
    }
    private void showSuccess(){
        getView().showSuccessNotification(ResManager.loadKDString("查询成功。","AbstractOlapLogPlugin_17","epm-epbs-formplugin"));
    }
    /**
     * Map from operation target code to description; empty here, so targets show their raw codes
     * unless a subclass overrides it.
     */
    protected Map<String, String> getOpTargetList(){
        return Collections.emptyMap();
    }
    /**
     * Falls back to the raw target code when the map is null or has no non-empty description for
     * it.
     */
    protected String getOpTargetDesc(Map<String, String> opTargetList, String optarget){
        String optargetDesc = null!=opTargetList?opTargetList.get(optarget):null;
        return StringUtils.isNotEmpty(optargetDesc)?optargetDesc: optarget;
    }

    /**
     * JSON of the last executed query, or null when none has run since open or reset.
     */
    private String getLastTimeQueryParam() {
        return this.getPageCache().get(KEY_LAST_TIMEQUERYPARAM);
    }

    /**
     * Hook that adjusts member numbers before lookups and queries; the default is the common
     * implementation.
     */
    protected IOlapLogListFunction getCustomFunction(){
        return new CommonOlapLogListFunction();
    }
    
    /**
     * The column list follows the mode decided by isAuditLog.
     */
    private List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> getColumnList(){
        return isAuditLog()? ColumnListAudit:ColumnListTrace;
    }

    /**
     * Saves the dimension mapping to the page cache so later requests can rebuild it in
     * getDimMapping; an empty or null mapping stores null.
     */
    private void cacheF7MappingKey() {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // The map is stored in serialized form as produced by ObjectSerialUtil, and read back with
        // its matching deserializer.
        pageCache.put(F7_MAPPING_CACHE, dim_f7Key != null && dim_f7Key.size() != 0 ? ObjectSerialUtil.toByteSerialized(dim_f7Key) : null);
    }

    /**
     * Listens to base data fields for operation type and users, and to hyperlink clicks on the
     * grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addBasedataListener(TRANSACTIONTYPE,USERS);
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Prepares a new form. The order matters: the model value and default dates come first, then
     * the dimension F7 fields are built (which fills the mapping), then preset members from
     * parameters are applied on that mapping.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Container filterflexpanelap =this.getControl("filterflexcontainer");
        filterflexpanelap.setCollapse(false);
        // End time is visible only in audit mode; trace queries take only a start time.
        initData();
        setDefaultValue();
        showDimComponents();
        setMemberFromParam();
        getView().setVisible(isAuditLog(), END_DATETIME);
        customView();

        // When members are preset by the caller, a client callback after 100 ms runs the query
        // automatically once the page has rendered.
        if(this.getView().getFormShowParameter().getCustomParams().containsKey("custom_member")){
            this.getView().addClientCallBack("trace_query", 100);
        }
    }

    /**
     * Handles the delayed auto-query: shows a loading mask, loads as a non-refresh with checks,
     * logs any exception, and always hides the mask.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if("trace_query".equals(e.getName())){
            try{
                this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...","AbstractOlapLogPlugin_18","epm-epbs-formplugin"));
                loadEntityData(false, true);
            }catch (Exception ex){
                log.error(ex);
            }finally {
                this.getView().hideLoading();
            }
        }

    }

    /**
     * Clicks on dimension F7 text fields open the member selector for the mapped dimension.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Keys without the prefix are left to the base class.
        if(key.startsWith(all_f7_key_prefix)){
            Map<String, String> dimMapping = getDimMapping();
            String dimNumber  = dimMapping.get(key);
            openF7(key, dimNumber);
        }
    }

    /**
     * Reads the cached member ids of an F7 field from its "_id" cache entry; returns null when
     * nothing was selected or the cache was cleared.
     */
    public List<Long> getMemberIdsFromCache(String f7Key){
        String ids = getPageCache().get(f7Key + _ID);
        if(ids!=null){
            return SerializationUtils.fromJsonString(ids, List.class);
        }
        return null;
    }

    /**
     * Reads the cached member numbers of an F7 field, stored under the bare F7 key; null when
     * none.
     */
    public List<String> getMemberNumbersFromCache(String f7Key){
        String numbers = getPageCache().get(f7Key);
        if(numbers!=null){

            return SerializationUtils.fromJsonString(numbers, List.class);
        }
        return null;
    }

    /**
     * Opens the member selector for a dimension; its closed callback must use the F7 key as action
     * id so closedCallBack routes it to f7ClosedCallBack.
     */
    protected abstract void openF7(String f7Key,String dimNumber);

    /**
     * Copies the KEY_MODEL_ID parameter into the MODEL field.
     */
    protected void initData() {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getModel().setValue(MODEL, modelId);
    }

    /**
     * Dimension fields are built only when a model id is present.
     */
    protected boolean isCreateDimComponent() {
        Long modelId = getModelId();
        if(IDUtils.isEmptyLong(modelId)){
            return false;
        }
        return true;
    }

    /**
     * Builds the dimension F7 panel at run time, stores the resulting mapping, and registers
     * matching properties on the live entity type so values can be set on the new keys.
     */
    private void showDimComponents(){
        if(isCreateDimComponent()) {
            FieldsetPanelAp fieldsetpanelap=new FieldsetPanelAp();
            fieldsetpanelap.setKey(SEL_MEMBER_AP);
            // Grow 0 keeps the panel from stretching in the flex layout.
            fieldsetpanelap.setGrow(0);
            this.addF7Items(fieldsetpanelap, getDimensionList());
            getView().updateControlMetadata(SEL_MEMBER_AP,fieldsetpanelap.createControl());
            cacheF7MappingKey();
            getView().updateView(SEL_MEMBER_AP);
            // The live data entity type needs the new F7 properties here too, since the fields
            // were added after the entity type was created.
            registDimDynamicProps(getModel().getDataEntityType());
            // Marks the data entity dirty and pushes it to the cache so the added properties
            // persist across requests.
            getModel().getDataEntity().getLastDirty().set(1,true);
            getModel().updateCache();
        }
    }

    /**
     * Applies the caller's "custom_member" map, from dimension number to member number, to the
     * dimension F7 fields.
     */
    public void setMemberFromParam() {
        //设置维度成员
        Object membersObj = getView().getFormShowParameter().getCustomParams().get("custom_member");
        // Optional list of field keys without the "f7_" prefix whose F7 fields are locked after a
        // member is preset.
        List<String> enableFalse = (List<String>) getView().getFormShowParameter().getCustomParam("enable_false");
        if (membersObj == null) {
            return;
        }
        if (!(membersObj instanceof Map)) {
            this.getView().showTipNotification(ResManager.loadKDString("维度成员参数错误。","AbstractOlapLogPlugin_19","epm-epbs-formplugin"));
            return;
        }
        Map<String, String> memberMap = (Map<String, String>) membersObj;
        Map<String, String> dimMapping = getDimMapping();
        // For each mapped field the member is resolved; unknown members or dimensions absent from
        // the map leave the field untouched.
        dimMapping.forEach((f7key, dimNumber) -> {
            Member member = getMemberByNumber(dimNumber, memberMap.get(dimNumber));
            if (member != null) {
                cacheMemberIds(f7key, Collections.singletonList(member.getId()));
                cacheMemberNumbers(f7key, Collections.singletonList(member.getNumber()));
                this.getModel().setValue(f7key, member.getName());
                // The F7 key is compared without its prefix, so "f7_entity" is locked when the
                // list holds "entity".
                if (null != enableFalse && enableFalse.contains(f7key.replace(all_f7_key_prefix, ""))) {
                    this.getView().setEnable(false, new String[]{f7key});
                }
                this.getView().updateView(f7key);
            }
        });
    }

    /**
     * Stores member ids as JSON under the F7 key plus "_id".
     */
    public void cacheMemberIds(String f7Key,List<Long> ids){
        getPageCache().put(f7Key+_ID, SerializationUtils.toJsonString(ids));
    }

    /**
     * Stores member numbers as JSON under the bare F7 key.
     */
    public void cacheMemberNumbers(String f7Key,List<String> numbers){
        getPageCache().put(f7Key, SerializationUtils.toJsonString(numbers));
    }



    /**
     * Returns the F7-key-to-dimension map, loading it on first use or when empty: first from the
     * page cache, then from the "f7_mapping_key" show parameter, otherwise an empty map.
     */
    public Map<String, String> getDimMapping(){
        if(MapUtils.isEmpty(dim_f7Key)){
            String f7serial = getPageCache().get(F7_MAPPING_CACHE);
            if(f7serial==null){
                // Lets a caller pass a mapping that was serialized the same way as the cache
                // entry.
                f7serial = (String)this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
            }
            dim_f7Key =new HashMap<>(16);
            if(StringUtils.isNotEmpty(f7serial)){
                // An empty or missing serialized value leaves the fresh empty map in place, so
                // callers never receive null.
                dim_f7Key=(Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
            }
        }
        return dim_f7Key;
    }

    /**
     * Resolves a member of a dimension by number; null means no member, and the F7 field is then
     * not preset.
     */
    protected abstract Member getMemberByNumber(String dimNumber, String memberNumber);

    /**
     * Dimension numbers whose F7 field gets the single-select icon.
     */
    protected abstract Set<String> getSingleDims();

    /**
     * Dimensions of the cube; they drive both the filter fields and the grid's dimension columns.
     */
    protected abstract List<Dimension> getDimensionList();

    /**
     * 维度f7
     * @param pageViewPanel
     */
    private void addF7Items(ContainerAp<Container> pageViewPanel, List<Dimension> dimensionList){
        // Adds one text F7 field per dimension to the panel and records its key in dim_f7Key,
        // which must already be initialized.
        Set<String> singleDims = getSingleDims();
        for(Dimension dimension : dimensionList){
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(dimension.getName()));
            String dimensionNumber = dimension.getNumber();
            // Key is "f7_" plus the lowercase number, for example "Entity" gives "f7_entity"; the
            // entity type, cache and clicks all use this key.
            String f7key = all_f7_key_prefix+dimensionNumber.toLowerCase();
            dim_f7Key.put(f7key, dimensionNumber);
            f7Field.setKey(f7key);
            f7Field.setLabelDirection("v");
            f7Field.setShowTitle(false);
            TextField basedata = new TextField();
            basedata.setId(f7key);
            basedata.setKey(f7key);
            basedata.setEditStyle(1);
            // Only dimensions in the single set show this icon on the field button.
            if(singleDims.contains(dimensionNumber)) {
                basedata.setTextBtnIcon("kdfont kdfont-f");
            }
            // In trace mode every dimension must be filled, since queries run per member
            // combination.
            if (!isAuditLog())
                basedata.setMustInput(true);

            f7Field.setShowTitle(true);
            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setAlignSelf("center");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("10px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            customStyle(f7Field);
            // Fires update events so clearing a field reaches propertyChanged, which then drops
            // its cached members.
            f7Field.setFireUpdEvt(true);
            pageViewPanel.getItems().add(f7Field);
            // Registers the click that leads to openF7 through click().
            this.addClickListeners(new String[]{f7key});
        }
    }

    /**
     * Hook to adjust the style of each dimension F7 field after the defaults are set.
     */
    protected void customStyle(EntryFieldAp f7Field){}

    /**
     * Before base data selection of operation types or users, requires a model; for operation
     * types also limits the list to this app's operation types.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String propName = event.getProperty().getName();
        // Without a model id, the selector is cancelled with a hint.
        if( (TRANSACTIONTYPE.equals(propName)||USERS.equals(propName)) && IDUtils.isEmptyLong(getModelId()) ){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。","AbstractOlapLogPlugin_20","epm-epbs-formplugin"));
            event.setCancel(true);
            return;
        }
        // Operation types are filtered by category and the model's app number, and the dialog gets
        // its own caption.
        if(TRANSACTIONTYPE.equals(event.getProperty().getName())){
            event.getCustomQFilters().add(getOpTypeQfilter());
            event.getFormShowParameter().setCaption(ResManager.loadKDString("业务操作列表","AbstractOlapLogPlugin_21","epm-epbs-formplugin"));
        }
    }

    /**
     * Builds the model selector context; in audit mode models of the EB and BG app types are
     * removed from the query.
     */
    @Override
    public ModelF7ParamContext getModelF7Param() {
        ModelF7ParamContext ctx = ModelListHelper.createTempModelF7Ctx(this.getView().getFormShowParameter());
        if(isAuditLog()){
            //审计日志不查询EB、BG应用的体系
            ctx.getQueryAppTypes().remove(AppTypeEnum.EB);
            ctx.getQueryAppTypes().remove(AppTypeEnum.BG);
        }
        ctx.setEntityNumber(getView().getEntityId());
        return ctx;
    }

    /**
     * Reacts to filter changes: a new model reopens the page, the two dates bound each other, and
     * a cleared dimension field loses its cached members.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        switch (itemKey) {
            case MODEL:
                //切换模型
                long modelId=IDUtils.toLong2(e.getChangeSet()[0].getNewValue());
                long modelIdold=IDUtils.toLong2(e.getChangeSet()[0].getOldValue());
                //切换模型，先刷新页面
                if (modelId!=modelIdold) {
                    // The new model id goes back to the parent, which is then expected to open the
                    // page again.
                    this.switchPage(map -> map.put("KEY_MODEL_ID", modelId));
                }
                break;
            case START_DATETIME:
                //开始时间
                DateTimeEdit control = (DateTimeEdit) this.getControl(END_DATETIME);
                // End time cannot be earlier than the chosen start time.
                control.setMinDate((Date) getModel().getValue(itemKey));
                break;
            case END_DATETIME:
                // Start time cannot be later than the chosen end time.
                DateTimeEdit dateTimeEdit = (DateTimeEdit) this.getControl(START_DATETIME);
                dateTimeEdit.setMaxDate((Date) getModel().getValue(itemKey));
                break;
            default:
                if(getDimMapping().containsKey(itemKey)){
                    Object value= getModel().getValue(itemKey);
                    // Only an empty value clears the cache; a new selection is cached by
                    // f7ClosedCallBack instead.
                    if(value==null||StringUtils.isEmpty(String.valueOf(value))){
                        clearMemberCache(itemKey);
                    }
                }
                break;
        }

    }

    /**
     * Lets the caller fill a map, returns it to the parent wrapped in an EpbsOperationResult, and
     * closes this view.
     */
    protected void switchPage(Consumer<Map<String, Object>> consumer) {

        Map<String, Object> map = new HashMap<>(16);
        EpbsOperationResult<Object> res = new EpbsOperationResult<>();
        res.setData(map);
        consumer.accept(map);
        this.getView().returnDataToParent(res);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
        String key = cbe.getActionId();
        //成员f7回调
        if(key.startsWith(all_f7_key_prefix))
        {
            // The returned data of a member selector is expected to be a
            // ListSelectedRowCollection.
            Object returnData = cbe.getReturnData();
            f7ClosedCallBack(key, returnData);
        }
    }

    /**
     * Turns the selected rows into the field text and the cached member lists; empty return data,
     * such as a cancelled selector, changes nothing.
     */
    protected void f7ClosedCallBack(String f7Key, Object returnData){

        // Ids, numbers and names are collected in the same order, so index i of each list refers
        // to the same member.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
        List<String> names = new ArrayList<>(selectedRowCollection.size());
        List<Long> ids = new ArrayList<>(selectedRowCollection.size());
        List<String> numbers = new ArrayList<>(selectedRowCollection.size());
        for (ListSelectedRow data : selectedRowCollection) {
            ids.add((Long) data.getPrimaryKeyValue());
            numbers.add(data.getNumber());
            names.add(data.getName());
        }
        // Field shows the names joined by comma, for example "East,West"; ids and numbers go only
        // to the page cache.
        this.getModel().setValue(f7Key, (Object) String.join(",", names));
        cacheMemberNumbers(f7Key, numbers);
        cacheMemberIds(f7Key, ids);
    }

    /**
     * Without a model id, toolbar clicks other than exit skip the base handling.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 体系id为空时，除退出按钮外不执行默认处理
        if(!Objects.equals("baritemexit",evt.getItemKey()) && IDUtils.isEmptyLong(getModelId())){
            return;
        }
        super.beforeItemClick(evt);
    }

    /**
     * Without a model id the base pre-operation handling is skipped.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 体系id为空时不执行默认处理
        Long modelId = getModelId();
        if(IDUtils.isEmptyLong(modelId)){
            return;
        }
        super.beforeDoOperation(args);
    }

    /**
     * Dispatches toolbar items: show log and refresh share validation and loading, reset clears
     * filters, and export entry forwards to the export button.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Show log falls through to refresh; they differ only in the isRefresh flag passed
            // below.
            case BARITEMSHOWLOG:
                // 显示日志按钮
            case BARITEMREFRESH:
                //刷新按钮
                Optional<String> validateMsg = validate();
                if(validateMsg.isPresent()){
                    this.getView().showTipNotification(validateMsg.get());
                    return;
                }
                // Refresh reloads only when the filters equal the last executed query; show log
                // always runs and logs the action.
                loadEntityData(!BARITEMSHOWLOG.equals(itemKey), true);
                break;
            case BARITEMRESET:
                //重置按钮
                if(reset()){
                    getView().showSuccessNotification(ResManager.loadKDString("重置成功。","AbstractOlapLogPlugin_22","epm-epbs-formplugin"));
                }
                break;
            // The export item triggers the click of the form's export button.
            case "exportentry":
                Button button =this.getControl("export");
                button.click();
                break;
            default:
                break;
        }
    }


    /**
     * Handles the answer to the large-range confirmation; any answer other than Yes leaves the
     * page as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if(!MessageBoxResult.Yes.equals(evt.getResult())){
//            用户选择了取消，留在原页面
            return;
        }
        switch (callBackId) {
            // Reruns the load without the size checks, keeping the refresh flag saved when
            // validation stopped it.
            case ValidateQueryParam:
                loadEntityData(Boolean.parseBoolean(getPageCache().get(IsRefresh)), false);
                break;
            default:
                break;
        }
    }


    /**
     * Restores the default start time, clears the other filters, the dimension selections, the
     * grid and the cached last query; always returns true.
     */
    protected boolean reset() {
        setDefaultValue();
        // End time, users and operation types are set to empty; start time is restored by
        // setDefaultValue.
        this.getModel().setValue(END_DATETIME, null);
        this.getModel().setValue(USERS, null);
        this.getModel().setValue(TRANSACTIONTYPE, null);
        this.getView().updateView();
        //维度 下拉框 用户 操作类型 清空 ， 开始时间重置 ，结束时间清空
        clearDimSelect();
        // The grid is emptied again after the view update.
        clearEntity();
        this.getView().updateView();
        // Without the cached query, a refresh has no earlier query to match.
        this.getPageCache().remove(KEY_LAST_TIMEQUERYPARAM);
        return true;
    }

    /**
     * Deletes grid rows only when there are any and resets the count label to zero.
     */
    private void clearEntity() {
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        if (entryRowCount > 0) {
            this.getModel().deleteEntryData(ENTRYENTITY);
        }
        Label title = this.getControl("listtips");
        title.setText(ResManager.loadResFormat("共%1条","AbstractOlapLogPlugin_13","epm-epbs-formplugin",0));
    }

    /**
     * Clears every field of the main entity whose key starts with "f7_", together with its cached
     * member ids and numbers, then empties the grid.
     */
    private void clearDimSelect() {
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // Fields are read from the main entity type, which carries the F7 properties registered at
        // run time.
        EntityType epmAuditLogFields = allEntities.get(this.getView().getEntityId());
        Map<String, IDataEntityProperty> fieldsMap = epmAuditLogFields.getFields();
        fieldsMap.forEach((key, v)-> {
            if(key.startsWith(all_f7_key_prefix)){
                clearMemberCache(key);
                this.getModel().setValue(key, null);
            }

        });
        clearEntity();
    }

    /**
     * Removes both cache entries of an F7 field: the ids under key plus "_id" and the numbers
     * under the bare key.
     */
    public void clearMemberCache(String f7Key){
        this.getPageCache().remove(f7Key+ _ID);
        this.getPageCache().remove(f7Key);
    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        // Default start is midnight today in the system time zone.
        LocalDate now = LocalDate.now();
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        Date startTime = Date.from( zonedDateTime.toInstant() );
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        //多维库操作类型 的默认开始日期为 3天前
        //审计日志设置成当天
        if(!isAuditLog()){
            // In trace mode the start is moved three days back, for example from day 10 to day 7
            // at 00:00; the Calendar rolls over into the previous year when needed.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 3);
        }
        startTime = calendar.getTime();
        // A "start_time" show parameter in "yyyy-MM-dd HH:mm:ss" form overrides the default; if it
        // cannot be parsed the error is logged and the default is kept.
        String cusStartTime = (String)this.getView().getFormShowParameter().getCustomParam("start_time");
        if(StringUtils.isNotEmpty(cusStartTime)){
            try {
                // The parsed time is in the server's default time zone.
                startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cusStartTime);
            } catch (ParseException e) {
                log.error("parse startTime error:{}",cusStartTime);
            }
        }
        this.getModel().setValue(START_DATETIME, startTime);
        DateTimeEdit dateEdit = (DateTimeEdit) this.getControl(END_DATETIME);
        dateEdit.setMinDate(startTime);


    }

    /**
     * 校验体系，开始时间，结束时间，数据库的审计开关是否开启
     */
    protected Optional<String> validate() {
        // Checks in order: model chosen, start time set, start not in the future, start not after
        // end, and in audit mode that auditing is on; the first failure's message is returned.
        IDataModel model = this.getModel();
        DynamicObject modelValue = (DynamicObject) model.getValue(MODEL);
        if (Objects.isNull(modelValue)) {
            return Optional.of(ResManager.loadKDString("请选择体系。","AbstractOlapLogPlugin_23","epm-epbs-formplugin"));
        }

        Date startTime = (Date) model.getValue(START_DATETIME);
        if (Objects.isNull(startTime)) {
            return Optional.of(ResManager.loadKDString("请指定开始时间。","AbstractOlapLogPlugin_24","epm-epbs-formplugin"));
        }
        Date endTime = (Date) model.getValue(END_DATETIME);
        // An empty end time counts as now for the start-before-end check.
        if (endTime == null) {
            endTime = new Date();
        }
        // Start is compared with the current time, so a start later than now fails even when no
        // end time is set.
        if (startTime.getTime() > new Date().getTime()) {
            return Optional.of(ResManager.loadKDString("开始时间不能大于当前系统时间。","AbstractOlapLogPlugin_25","epm-epbs-formplugin"));
        }

        if (startTime.getTime() > endTime.getTime()) {
            return Optional.of(ResManager.loadKDString("开始时间不能大于结束时间。","AbstractOlapLogPlugin_26","epm-epbs-formplugin"));
        }
        // The audit switch check is skipped only when the "need_valid_audit" parameter equals the
        // string "false".
        boolean needValidAudit = !Objects.equals(Boolean.FALSE.toString(),this.getView().getFormShowParameter().getCustomParam("need_valid_audit"));
        if (this.isAuditLog() && needValidAudit) {
            if(!OlapAuditServiceHelper.isOpenAudit(getModelId())){
                return Optional.of(ResManager.loadKDString("未开启审计日志。","AbstractOlapLogPlugin_27","epm-epbs-formplugin"));
            }
        }
        return Optional.empty();
    }

    /**
     * In trace mode, requires every dimension to have members and limits the number of member
     * combinations; returns false after showing a hint or a confirmation. Audit mode always
     * passes.
     */
    private boolean  validateQueryParam(Map<String, Object> params,boolean check){
        if(!isAuditLog()) {
            Map<String, Set<String>> dimMemberMap = getMemberMap();
            // Counts dimensions whose member set is empty; any such dimension, or fewer entries
            // than dimensions, fails the check.
            long emptyCount = dimMemberMap.entrySet().stream().filter(e -> CollectionUtils.isEmpty(e.getValue())).count();
            List<Dimension> dimensionList = this.getDimensionList();
            if (dimMemberMap.size() < dimensionList.size() || emptyCount > 0L) {
                getView().showTipNotification(ResManager.loadKDString("请选择完整维度。","AbstractOlapLogPlugin_28","epm-epbs-formplugin"));
                return false;
            }
            // Limit above which the user must confirm, read from the POlapLogMaxQueryCount system
            // parameter.
            int maxQueryCount = ParamSettingServiceHelper.getInt(0L,"POlapLogMaxQueryCount");
            // Number of combinations is the product of the set sizes, for example 5 by 4 by 3
            // members gives 60; it is a long so large products do not overflow int.
            long groupSize = 1L;
            for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
                groupSize *= entry.getValue().size();
            }
            if (check) {
                // Above 10000 combinations the query is refused outright, for example 10 by 20 by
                // 60 gives 12000.
                if (groupSize > 10000L) {
                    String msg = ResManager.loadKDString("选择上级成员会查询所有下级明细成员的数据，不支持查询维度成员组合个数超过10000，请缩小查询数据范围。","AbstractOlapLogPlugin_29","epm-epbs-formplugin");
                    getView().showTipNotification(msg);
                    return false;
                }
                // Above the configured limit, a confirmation is shown and the load stops here; on
                // Yes, confirmCallBack reruns it with check set to false.
                if (groupSize > maxQueryCount) {
                    String msg = ResManager.loadKDString("选择成员范围较大，预计耗时较长，是否确定执行该操作？","AbstractOlapLogPlugin_30","epm-epbs-formplugin");
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ValidateQueryParam, this));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the selected member map, cube number and dimension list as the base of the load
     * parameters.
     */
    public Map<String, Object> getDim() {
        Map<String, Object> data = new HashMap<>(16);
        data.put(MEMBER_MAP, this.getMemberMap());
        data.put(CUBENUMBER,getCubeNumber() );
        data.put(DIMENSION_LIST, this.getDimensionList());
        return data;
    }

    /**
     * Selected members per dimension number, as member number sets; validateQueryParam and the
     * trace query rely on it.
     */
    protected abstract Map<String, Set<String>> getMemberMap();

    /**
     * Entry point of every load: gathers the form filters into params, validates them, runs the
     * query, and writes an operation log for show log.
     */
    private void loadEntityData(boolean isRefresh, boolean check) {
        Map<String, Object> params = this.getDim();
        params.put("KEY_MODEL_ID", this.getModelId());
        MulBasedataDynamicObjectCollection optypeModel = (MulBasedataDynamicObjectCollection)this.getModel().getValue(TRANSACTIONTYPE);
        List<String> optypeList = optypeModel.stream().map((e) -> {
            return e.getDynamicObject("fbasedataid").getString("number");
        }).collect(Collectors.toList());
        // Operation type numbers are joined by comma; no selection gives an empty string.
        params.put(TRANSACTIONTYPE, Joiner.on(",").join(optypeList));
        params.put(START_DATETIME, this.getModel().getValue(START_DATETIME));
        params.put(END_DATETIME, this.getModel().getValue(END_DATETIME));
        DynamicObjectCollection usersDyn = (DynamicObjectCollection)this.getModel().getValue(USERS);
        params.put(USERS, usersDyn.stream().map((e -> e.getLong("fbasedataid_id"))).collect(Collectors.toList()));
        params.put(OPTYPE_LIST, this.getOpTypeList());
        // On failed validation the refresh flag is cached, so a confirmed rerun restores it.
        if(!this.validateQueryParam(params, check)){
            this.getPageCache().put(IsRefresh,String.valueOf(isRefresh));
            return;
        }
        // The check flag only affects validation; the load itself uses the params built here.
        loadEntityData(isRefresh, params);
        // Refreshes are not written to the operation log; show log is written once validation
        // passed, even if the load stopped early.
        if(!isRefresh) {
            // 显示日志时记录操作日志
            OperationLogUtil.writeLog(getFormShowParameter().getAppId(),getFormShowParameter().getParentFormId(), OperationTypeEnum.SHOWLOG,OperationTypeEnum.SHOWLOG.getName());
        }
    }

    /**
     * Builds run-time controls from the same column metadata as the client and adds them to the
     * grid, so the grid can bind the dynamic columns.
     */
    private void beforeBindEntryGrid(String entryId) {
        EntryAp entryAp  = createEntryAp(entryId);
        IFormView formView = this.getView();
        EntryGrid entryGrid = (EntryGrid) formView.getControl(entryId);
        // The runtime control of the entry metadata is a container whose items are the column
        // controls.
        Container fieldStringTextEditAp = (Container)entryAp.buildRuntimeControl();
        List<Control> fieldEdits = fieldStringTextEditAp.getItems();
        for(Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
            // A column group is added itself and its dimension columns are added as separate grid
            // items as well, each with the view set.
            if(fieldEdit instanceof Container){
                List<Control> listCol = ((Container)fieldEdit).getItems();
                for(Control col : listCol){
                    col.setView(formView);
                    entryGrid.getItems().add(col);
                }

            }
        }
    }

    /**
     * Builds the grid metadata from the current column list; it must stay in step with
     * registEntryEntityDynamicProps, since both produce the same keys.
     */
    private EntryAp createEntryAp(String entryId){
        EntryAp entryAp=new EntryAp();
        entryAp.setKey(entryId + "ap");
        entryAp.setShowSeq(true);
        List<ThreeTuple<String, MultiLangEnumBridge, Class<?>>> columnList = getColumnList();
        List<Dimension> dims = getDimensionList();
        for (ThreeTuple<String, MultiLangEnumBridge, Class<?>> head : columnList) {
            String fieldKey = head.item1;
            ControlAp o = new EntryFieldAp();
            if (head.item3 == TextEdit.class) {
                TextField field = new TextField();
                field.setKey(fieldKey);
                field.setDefValue(null);
                ((EntryFieldAp) o).setField(field);
                // Trace id and transaction id text columns render as hyperlinks.
                if(OlapHyperlinkFields.contains(fieldKey)) {
                    ((FieldAp) o).setHyperlink(true);
                }
            }  else if (head.item3 == DateTimeEdit.class) {
                DateTimeField field = new DateTimeField();
                field.setKey(fieldKey);
                field.setDefValue(null);
                ((EntryFieldAp) o).setField(field);
            } else if (head.item3 == Container.class) {
                // The Container entry becomes a column group holding one text column per
                // dimension, each keyed by the lowercase dimension number and captioned with the
                // dimension name.
                o = new EntryFieldGroupAp();
                if(CollectionUtils.isNotEmpty(dims)) {
                    for(Dimension dim : dims) {
                        String dimNumber = dim.getNumber().toLowerCase(Locale.ROOT);
                        EntryFieldAp ap = new EntryFieldAp();
                        ap.setId(dimNumber);
                        ap.setKey(dimNumber);
                        ap.setName(new LocaleString(dim.getName()));
                        TextField field = new TextField();
                        field.setKey(dimNumber);
                        field.setDefValue(null);
                        ap.setField(field);
                        ((EntryFieldGroupAp) o).getItems().add(ap);
                    }
                }
            }

            // Id, key and caption are set for every column kind, including the group.
            o.setId(fieldKey);
            o.setKey(fieldKey);
            o.setName(new LocaleString(head.item2.loadKDString()));
            entryAp.getItems().add(o);
        }
        return entryAp;
    }

    /**
     * Mode switch: "epbs_olap_log_trace" as parent form selects trace mode; "epbs_olap_log" and
     * any other parent select audit mode.
     */
    protected final boolean isAuditLog() {
        String parent = getFormShowParameter().getParentFormId();
        // A parent other than the two log forms falls back to audit mode.
        if (!"epbs_olap_log".equals(parent) && !"epbs_olap_log_trace".equals(parent)) {
            return true;
        }

        return "epbs_olap_log".equals(parent);
    }

    /**
     * Filter for operation types of the olapoptype category restricted to the model's app number.
     */
    private QFilter getOpTypeQfilter(){
        return CommonTypeHelper.getCommonQfilter(OPTYPE_CATEGORY,ModelUtil.getAppType(getModelId()).getAppNum());
    }

    /**
     * Maps operation type number to name for showing descriptions; duplicate numbers would make
     * toMap throw an IllegalStateException.
     */
    private Map<String, String> getOpTypeList(){
        DynamicObjectCollection list =CommonTypeHelper.query(getOpTypeQfilter());
        return list.stream().collect(Collectors.toMap(e->e.getString("number"),e->e.getString("name")));
    }

    /**
     * Hides and disables the controls listed in the "visible_false" and "enable_false" parameters,
     * when given.
     */
    private void customView(){
       List<String> visibleFalse= (List<String>) getView().getFormShowParameter().getCustomParam("visible_false");
        if(null!=visibleFalse){
            getView().setVisible(false,visibleFalse.toArray(new String[0]));
        }

        List<String> enableFalse= (List<String>) getView().getFormShowParameter().getCustomParam("enable_false");
        if(null!=enableFalse){
            getView().setEnable(false,enableFalse.toArray(new String[0]));
        }
    }

    /**
     * Dimension F7 fields were added at run time, so their controls are created here as text edits
     * bound to the model and view.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // The click listener on this plugin routes clicks on these fields to click(), which opens
        // the member selector.
        if (ctrlKey.startsWith(all_f7_key_prefix)){
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(getModel());
            edit.setView(this.getView());
            edit.setDraggable(true);
            // 点击事件
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }
}
