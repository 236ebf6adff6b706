/*
 * Drives the voucher list form: it replaces the list's data source with one that reads rows from
 * the epdm_voucherdesc table, maps those columns back onto the epdm_voucher row type, and loads
 * referenced base data in batches. Toolbar operations arrive in afterDoOperation, which opens
 * voucher tabs, runs posting, starts export or import, or asks to confirm a delete.
 * confirmCallBack and closedCallBack finish these two-step flows using the callback ids set when
 * each dialog or tab was shown. A selected row is identified by a composite primary key that
 * splits into number, source system and source type. Many actions write an operation log entry and
 * then refresh the list with its selection cleared.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.service.EPMDVoucherProChange;
import kd.epm.epbs.common.service.ExportVoucherService;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherServiceHelper;
import kd.epm.epdm.common.constant.EPMDVoucherConstant;
import kd.epm.epdm.common.constant.EPMDVoucherDescConstant;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.util.ListColumnEditUtil;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.common.util.ShowConfirmUtil;

/**
 * description: 凭证列表插件
 *
 **/
public class EPMDVoucherListPlugin extends AbstractBaseListPlugin {


    /**
     * Operation keys checked in afterDoOperation. BTN_VOUCHER_COLLECTION and BTN_TEMPLATE_VOUCHER
     * also serve as close-callback ids, and BTN_DELETE as a confirm-callback id, so renaming one
     * changes both routes.
     */
    private static final String BTN_TEMPLATE_VOUCHER = "btn_templatevoucher";
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_POSTING = "btn_posting";
    private static final String BTN_VOUCHER_COLLECTION = "btn_vouchercollection";
    private static final String BTN_COPY_VOUCHER = "btn_copyvoucher";

    /**
     * Key of the bill list control, used to read the selection, refresh the list and export.
     */
    private static final String BILL_LIST = "billlistap";
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Confirm-callback id that tells confirmCallBack the export prompt has closed, as opposed to
     * the delete prompt.
     */
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_IMPORT = "btn_import";

    @Override
    public void initialize() {
        super.initialize();
        // Registers three listeners on the list control. They add the user's preset columns when
        // columns are built, format decimals and hide zeros for any property whose name starts
        // with "count", and post-process each page before it is packaged.
        BillList bill = (BillList) this.getView().getControl(BILL_LIST);
        bill.addCreateListColumnsListener(columnsArgs -> EPMDVoucherServiceHelper.addUserPresetToCol(columnsArgs.getListColumns()));
        bill.addPackageDataListener(e -> ListColumnEditUtil.formatDecimalAndHideZero(e, propertyName -> propertyName.startsWith("count")));
        //处理分录及会计科目的拼接
        bill.addBeforePackageDataListener(beforePackageDataEvent -> {
            DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
            EPMDVoucherServiceHelper.dealAccountNameAndAccountingToDy(pageData);
        });
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider with an anonymous one. Counting and paging both run
        // against epdm_voucherdesc instead of the list's own entity.
        args.setListDataProvider(new ListDataProvider() {

            // Kept from setQueryBuilder and read by getRealCount and getData, so the platform must
            // call setQueryBuilder before either of them or they fail on a null builder.
            private QueryBuilder queryBuilder;

            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                super.setQueryBuilder(queryBuilder);
                //预设字段
                DynamicObjectType dt = queryBuilder.getReturnEntityType();
                String selectFields = queryBuilder.getSelectFields();
                // Extends the select list with the registered preset properties before the query
                // builder is stored.
                String selectFieldsFinal = EPMDVoucherServiceHelper.registerProperty(dt, selectFields);
                queryBuilder.setSelectFields(selectFieldsFinal);
                //处理基础资料过滤并清除排序
                EPMDVoucherServiceHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
                // Sorting is cleared because getData always orders the description query by
                // numberrow itself.
                queryBuilder.setOrderBys(null);
                QFilter[] filters = queryBuilder.getFilters();
                for (QFilter filter : filters) {
                    // Converts filter values on voucherrows.id from strings to long, so the filter
                    // compares numbers. For example, "123" becomes 123L, and an Object array
                    // {"1","2"} becomes long[]{1,2}. A non-numeric string throws
                    // NumberFormatException. Other array types, such as String[], are left
                    // unchanged.
                    if ("voucherrows.id".equals(filter.getProperty())) {
                        final Object value = filter.getValue();
                        if (value instanceof String) {
                            filter.__setValue(Long.parseLong((String) value));
                        } else if(null != value && value.getClass().isArray() && value.getClass().getComponentType() == Object.class){
                            Object[] arr = (Object[]) value;
                            long[] newValue = new long[arr.length];
                            for (int i = 0; i < arr.length; i++) {
                                newValue[i] = Long.parseLong((String) arr[i]);
                            }
                            filter.__setValue(newValue);
                        }
                    }
                }
                this.queryBuilder = queryBuilder;
            }

            @Override
            public int getRealCount() {
                // Uses the same filter conversion as getData, so the total row count matches the
                // pages that are returned.
                QFilter[] filters = new EPMDVoucherProChange().changeFilterByArray(queryBuilder.getFilters());
                ORM orm = ORM.create();
                return orm.count("epdm_voucherdesc",
                        "epdm_voucherdesc", filters);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Calls the base provider with start and limit of zero. Its collection is used for
                // its row type and property list, and rows are then appended to it with addNew.
                DynamicObjectCollection data = super.getData(0, 0);
                DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                // Two lookups chain a voucher property to its alias, then that alias in upper case
                // to the matching description-table property.
                Map<String, String> propertyToAlias = MetadataUtil.getPropertyToAlias("epdm_voucher");
                Map<String, String> aliasToPropertyName = MetadataUtil.getAliasToPropertyName("epdm_voucherdesc");
                //要查询的字段
                Set<String> newSelectFields = new HashSet<>(16);
                //基础资料字段 <property,property>
                Map<String, BasedataProp> keyBase = new HashMap<>(16);
                // key = 描述表的字段  value = voucher 的字段名
                Multimap<String, String> multimap = ArrayListMultimap.create();
                // For each row property, finds the description column that feeds it. Base data
                // properties are recorded separately so their objects can be loaded in batches
                // instead of per row.
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) property;
                        keyBase.put(name, basedataProp);
                    }
                    String s = propertyToAlias.getOrDefault(name, "");
                    // When no description column matches, selectF is null. Such nulls are dropped
                    // from the select list before the query.
                    String selectF = aliasToPropertyName.get(s.toUpperCase(Locale.ROOT));

                    newSelectFields.add(selectF);
                    // A multimap is used because one description column can fill several voucher
                    // properties.
                    multimap.put(selectF, name);
                }
                List<Runnable> action = new ArrayList<>(16);
                Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector = new HashMap<>(16);
                // Creates one collector per base data property. item1 gathers the raw key values
                // seen across all rows, and item2 is later filled with the loaded objects by key.
                keyBase.forEach((k, v) -> {
                    Tuple<Set<Object>, Map<Object, DynamicObject>> tuple = collector.put(k, new Tuple<>(new HashSet<>(16), new HashMap<>(16)));
                });
                newSelectFields.remove(null);
                QFilter[] filters = new EPMDVoucherProChange().changeFilterByArray(queryBuilder.getFilters());
                ORM orm = ORM.create();
                String order = "numberrow";
                // Paging is applied here through start and limit, ordered by numberrow, on the
                // description table.
                DataSet rows = orm.queryDataSet("epdm_voucherdesc",
                        "epdm_voucherdesc", String.join(",", newSelectFields),
                        filters, order, start, limit);
                while (rows.hasNext()) {
                    Row next = rows.next();
                    DynamicObject dynamicObject = data.addNew();
                    for (String selectField : newSelectFields) {
                        Object o = next.get(selectField);
                        Collection<String> oriFields = multimap.get(selectField);
                        for (String oriField : oriFields) {
                            // Plain fields are set at once. Base data fields only record the key
                            // and queue an action, because item2 is still empty at this point and
                            // is filled after all rows are read.
                            BasedataProp basedataProp = keyBase.get(oriField);
                            if (basedataProp == null) {
                                dynamicObject.set(oriField, o);
                            } else {
                                Tuple<Set<Object>, Map<Object, DynamicObject>> setMapTuple = collector.get(oriField);
                                Set<Object> item1 = setMapTuple.item1;
                                item1.add(o);
                                Map<Object, DynamicObject> item2 = setMapTuple.item2;
                                action.add(() -> dynamicObject.set(oriField, item2.get(o)));
                            }
                        }
                    }
                    // The id is derived from the row while only plain fields are set, since base
                    // data references are assigned only when the queued actions run.
                    dynamicObject.set("id", EPMDVoucherHelper.getId(dynamicObject));
                }
                // The dataset is closed before the base data loads start.
                rows.close();
                // For each base data property, loads all collected keys in one query, selecting
                // every property of the referenced type, and indexes the results by primary key
                // value into item2.
                collector.forEach((k, v) -> {
                    BasedataProp basedataProp1 = keyBase.get(k);
                    IDataEntityType complexType = basedataProp1.getComplexType();
                    ISimpleProperty primaryKey = complexType.getPrimaryKey();
                    String id = primaryKey.getName();

                    StringJoiner selectFields = new StringJoiner(",");
                    for (IDataEntityProperty property : complexType.getProperties()) {
                        selectFields.add(property.getName());
                    }
                    DynamicObject[] load = BusinessDataServiceHelper.load(complexType.getName(), selectFields.toString(), new QFilter[]{new QFilter(id, "in", v.item1)});
                    Map<Object, DynamicObject> objectMap = v.item2;
                    for (DynamicObject dy : load) {
                        objectMap.put(dy.get(id), dy);
                    }

                });
                // Must run after the batch loads. If it ran earlier, item2.get would return null
                // and each base data field would be cleared.
                action.forEach(Runnable::run);
                return data;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default open is cancelled so the voucher can be opened with its own parameters and
        // status.
        args.setCancel(true);
        HyperLinkClickEvent event = args.getHyperLinkClickEvent();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) event;
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // Splits the composite list key into number, source system and source type, then builds a
        // filter that matches exactly that description row.
        ThreeTuple<String, String, String> tuple = EPMDVoucherHelper.id2NumberSource(primaryKeyValue.toString());
        QFilter[] filters = {EPMDVoucherHelper.uniqueFilter(tuple)};
        String selectFields = String.join(",", "numberrow", "sourcestyperow", "sourcesysrow", "billstatusrow");
        final DynamicObjectCollection query = QueryServiceHelper.query("epdm_voucherdesc", selectFields, filters);
        // An empty result means the row no longer matches its key, so the list is out of date and
        // nothing is opened.
        if (query.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("数据已被修改，请刷新列表重试。", "EPMDVoucherListPlugin_1", "epm-epbs-formplugin"));
            return;
        }

        DynamicObject dynamicObject = query.get(0);
        String number = dynamicObject.getString("numberrow");
        String sourcesType = dynamicObject.getString("sourcestyperow");
        String sourceSys = dynamicObject.getString("sourcesysrow");
        String status = dynamicObject.getString("billstatusrow");
        EPMDVoucherDescConstant.BillStatus billStatus = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(status);
        // The voucher opens editable (ADDNEW) only when its source type is B or C and its status
        // is A, C or E. For example, source type B with status E opens editable, while status D or
        // source type A opens read-only (VIEW).
        boolean isDraft = billStatus == EPMDVoucherDescConstant.BillStatus.A || billStatus == EPMDVoucherDescConstant.BillStatus.C || billStatus == EPMDVoucherDescConstant.BillStatus.E;
        OperationStatus value = (EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sourcesType) || EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sourcesType)) && isDraft ? OperationStatus.ADDNEW : OperationStatus.VIEW;
        // The consumer's status overrides the ADDNEW default that showAddNewVoucher sets before
        // calling it.
        showAddNewVoucher(showParameter -> {
            showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.HYPER_LINK);
            showParameter.setCustomParam("numberrow", number);
            showParameter.setCustomParam("sourcesysrow", sourceSys);
            showParameter.setCustomParam("sourcestyperow", sourcesType);
            showParameter.setStatus(value);
        });
        // The log records the opened voucher's number.
        OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.LOOKUP, new MultiLangEnumBridge("查看成功，凭证编码：%1$s。",
                "EPMDVoucherListPlugin_2", "epm-epbs-formplugin", new Object[]{number}));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        if (BTN_VOUCHER_COLLECTION.equals(itemKey)) {
            //凭证采集
            showVoucherCollectionPage();
        } else if (BTN_COPY_VOUCHER.equals(itemKey)) {
            //复制凭证
            Collection<ThreeTuple<String, String, String>> rowNumbers = selectRowNumbers();
            rowNumbers.forEach(threeTuple -> {
                showAddNewVoucher(showParameter -> {
                    showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.COPY);
                    showParameter.setCustomParam("numberrow", threeTuple.item1);
                    showParameter.setCustomParam("sourcesysrow", threeTuple.item2);
                    showParameter.setCustomParam("sourcestyperow", threeTuple.item3);
                    final MultiLangEnumBridge msg = new MultiLangEnumBridge("操作成功，源凭证编码：%1$s",
                            "EPMDVoucherListPlugin_4", "epm-epbs-formplugin", new Object[]{threeTuple.item1});
                    // This log is written inside the consumer, so it runs just before each tab is
                    // shown.
                    OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.COPY, msg);
                });
            });
        } else if (BTN_TEMPLATE_VOUCHER.equals(itemKey)) {
            //按模板新增

            //打开模板F7
            showTemplateF7();
        } else if (BTN_NEW.equals(itemKey)) {
            //新增
            showAddNewVoucher(showParameter -> showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.NEW));
        } else if (BTN_POSTING.equals(itemKey)) {
            //过账
            Collection<ThreeTuple<String, String, String>> rows = selectRowNumbers();
            if (rows.isEmpty()) {
                return;
            }
            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.D;
            // Moves the selected vouchers from status B to status D. An empty list of messages
            // means every row succeeded.
            List<String> result = EPMDVoucherHelper.changeStatus(rows, sourceStatus, targetStatus, true);
            if (result.isEmpty()) {
                successTip(rows, EPMDVoucherServiceHelper.ButtonEnum.POSTING);
                refresh();
            } else {
                // The first message becomes the headline. Arguments are evaluated left to right,
                // so the list passed as details no longer contains that first message.
                ShowConfirmUtil.showTipNotification(getView(), result.remove(0), result);
            }
        } else if (BTN_EXPORT.equals(itemKey)) {
            //导出
            BillList billList = this.getControl(BILL_LIST);
            // Export only asks for confirmation here. The actual export runs in confirmCallBack
            // under EXPORT_CONFIRM_BACK.
            ExportVoucherService.exportConfirm(billList,
                    new ConfirmCallBackListener(EXPORT_CONFIRM_BACK, this),
                    EPMDVoucherServiceHelper::dealCommonBaseDataFilter);
        } else if (BTN_DELETE.equals(itemKey)) {
            //删除
            ListSelectedRowCollection selectedRows = selectRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            // The count shown in the prompt is the number of distinct primary keys. Deletion
            // itself runs in confirmCallBack after the user answers Yes.
            Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            String deleteConfirm = ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，确定要删除该记录吗？", "EPMDVoucherListPlugin_6", "epm-epbs-formplugin");
            getView().showConfirm(String.format(deleteConfirm, collect.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
        }else if(BTN_IMPORT.equals(itemKey)){
            // Opens the import start form as a modal, passing the preset voucher data model id. No
            // close callback is registered, so the list is not refreshed when it closes.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("datamodel",DataModelPresetEnum.T_EPM_VOUCHER.getId());
            showParameter.setFormId("epdm_importstart");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Both branches act only when the answer is Yes; any other answer does nothing.
        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = this.getControl(BILL_LIST);
            EPMDVoucherServiceHelper.export(billList, EPMDBalanceServiceHelper::dealCommonBaseDataFilter);
            OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.EXPORT, OperationMsgUtil.getSucStatus());
        } else if (BTN_DELETE.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = this.getControl(BILL_LIST);
            // The selection is read again from the list because the confirm dialog carries only
            // the callback id.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // deleteCheck shows per-row results and returns only the ids that passed. If none
            // passed, nothing is deleted.
            Set<Long> pks = deleteCheck(selectedRows);
            if(pks.isEmpty()){
                return;
            }
            //删除凭证描述
            DeleteServiceHelper.delete("epdm_voucherdesc",new QFilter[]{new QFilter("id", "in", pks)});
            refresh();
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final Object returnData;
        final Object returnData1;
        // Return data is null when the dialog closes without a result, and then no follow-up runs.
        if (BTN_VOUCHER_COLLECTION.equals(event.getActionId()) && (returnData = event.getReturnData()) != null) {
            voucherCollectionPageBack(returnData);
        } else if (BTN_TEMPLATE_VOUCHER.equals(event.getActionId()) && (returnData1 = event.getReturnData()) != null) {
            templateF7Back(returnData1);
        } else if ("epdm_voucher".equals(event.getActionId())) {
            //刷新
            refresh();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Adds the filter columns stored in the user's preset settings for the voucher data model.
        DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_VOUCHER, args::addFilterColumn);
    }

    private void voucherCollectionPageBack(final Object returnData) {
        // The returned map must hold a Long under "id" for the ETL task. It is removed first, so
        // the remaining entries are parameter values keyed by parameter number.
        Map<?, ?> map = (Map<?, ?>) returnData;
        RunningConfig conf = new RunningConfig();
        Long id = (Long) map.remove("id");
        conf.setTaskId(id);
        // Each of the task's parameter configs gets its "value" from the map entry keyed by the
        // config's "number". A parameter with no entry gets null.
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, item -> {
            Map fieldMap = (Map) item;
            fieldMap.put("value", map.get(fieldMap.get("number")));
        });
        conf.setParams(conf.listToParams(list));
        EtlRunningConfigService configService = new EtlRunningConfigService();
        // Sets the task's running parameters. A code of 200 is treated as success, and any other
        // code shows the returned message as an error.
        RunningStatus runningStatus = configService.setRunningParams(conf);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", id)});
        // The task number is used only in messages, and it is blank when the task row cannot be
        // found.
        String number = dynamicObject == null ? "" : dynamicObject.getString("number");
        if (200 == runningStatus.getCode()) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码%1$s，采集任务启动成功。", "EPMDVoucherListPlugin_9", "epm-epbs-formplugin", new Object[]{number});
            getView().showSuccessNotification(msg.loadKDString());
            OperationLogUtil.writeLog(getEntityType(), new OperationTypeInfo("vouchercollect",
                    new MultiLangEnumBridge("凭证采集", "EPMDVoucherListPlugin_10", "epm-epbs-formplugin")), msg);
            refresh();
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("编码%1$s，采集任务启动失败：%2$s", "EPMDVoucherListPlugin_11",
                    "epm-epbs-formplugin"), number, runningStatus.getMessage()));
        }

    }

    private void templateF7Back(final Object returnData) {
        // singleF7Back yields 0L when nothing was picked, so the voucher then opens with tempId 0.
        // The cast fails if the picked primary key is not a Long.
        Long id = (Long) singleF7Back(returnData);
        OperationLogUtil.writeLog(getEntityType(), new OperationTypeInfo("addbytemplate",
                new MultiLangEnumBridge("按模板新增", "EPMDVoucherListPlugin_12", "epm-epbs-formplugin")), OperationMsgUtil.getSucStatus());
        // Only tempId is set, so openType stays at the TEMPLATE default from showAddNewVoucher.
        showAddNewVoucher(showParameter -> showParameter.setCustomParam("tempId", id));
    }

    /**
     * 凭证采集
     */
    private void showVoucherCollectionPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("tartype", DataModelPresetEnum.T_EPM_VOUCHER.getId());
        // The close callback id routes the dialog's result to voucherCollectionPageBack through
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, BTN_VOUCHER_COLLECTION));
        this.getView().showForm(showParameter);
    }


    private void showAddNewVoucher(Consumer<BillShowParameter> consumer) {
        BillShowParameter showParameter = new BillShowParameter();
        // Defaults are set before the consumer runs, so a caller can override status or openType.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("epdm_voucher");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.TEMPLATE);
        consumer.accept(showParameter);
        // The close callback and right flag are set after the consumer runs, so every opened
        // voucher tab refreshes the list when it closes, whatever the consumer set.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_voucher"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    private void showTemplateF7() {
        // Opens the template list as a picker, showing approved and used entries, with favourites
        // turned off and organisation 0.
        ListShowParameter para = CoreShowFormHelper.createShowListForm("epdm_vouchertemplatebase", false);
        para.setShowApproved(true);
        para.setShowUsed(true);
        para.setUseOrgId(0L);
        para.setShowFrequent(false);
        para.setHasRight(true);
        //获取上一个页面的formintityId,用于引用数据
        String parentFormId = this.getView().getFormShowParameter().getFormId();
        // The picker receives the entity type id of this list's form instead of the form id.
        parentFormId = FormMetadataCache.getFormConfig(parentFormId).getEntityTypeId();
        para.setCustomParam("originFormId", parentFormId);
        para.setCustomParam("originFieldKey", "");
        //传入原始财务组织字段
        para.setCustomParam("originUseOrg", para.getUseOrgId());
        // Its selection returns through closedCallBack to templateF7Back.
        para.setCloseCallBack(new CloseCallBack(this, BTN_TEMPLATE_VOUCHER));
        this.getView().showForm(para);
    }

    private ListSelectedRowCollection selectRows() {
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection shows a tip but still returns the empty collection, and each caller
        // checks it and stops.
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "EPMDVoucherListPlugin_14", "epm-epbs-formplugin"));
        }
        return selectedRows;
    }

    private Object singleF7Back(final Object returnData) {
        // Returns the first selected row's primary key. It falls back to 0L when the return data
        // is null, is not a row collection, or is empty.
        return Optional.ofNullable(returnData)
                .filter(ListSelectedRowCollection.class::isInstance)
                .map(ListSelectedRowCollection.class::cast)
                .filter(rows -> !rows.isEmpty())
                .map(rows -> rows.get(0))
                .map(ListSelectedRow::getPrimaryKeyValue)
                .orElseGet(() -> 0L);
    }

    private void refresh() {
        BillList billList = this.getControl(BILL_LIST);
        // The selection is cleared first so keys of rows that were changed or deleted are not kept
        // across the reload.
        billList.clearSelection();
        billList.refresh();
    }

    private Collection<ThreeTuple<String, String, String>> selectRowNumbers() {
        //选择的凭证编码
        ListSelectedRowCollection selectedRows = selectRows();
        // The table is keyed by number and then source system, so duplicate pairs collapse and a
        // later row overwrites the source type. The result order follows the table, not the
        // selection.
        HashBasedTable<String, String, String> table = HashBasedTable.create();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object keyValue = selectedRow.getPrimaryKeyValue();
            String[] key;
            // Keys that do not split into exactly three parts are skipped. For example, a key of
            // V001, S1 and B joined by the separator character becomes the tuple (V001, S1, B).
            if (keyValue != null && (key = keyValue.toString().split("　")).length == 3) {
                table.put(key[0], key[1], key[2]);
            }
        }
        return table.rowKeySet().stream().flatMap(rowKey -> table.row(rowKey).entrySet().stream().map(entry ->
                new ThreeTuple<>(rowKey, entry.getKey(), entry.getValue()))
        ).collect(Collectors.toList());
    }

    private void successTip(Collection<ThreeTuple<String, String, String>> dataUniqueKey, EPMDVoucherServiceHelper.ButtonEnum buttonEnum) {

        StringJoiner stringJoiner = new StringJoiner(";");
        // Joins each voucher's number and source system with the same separator character used in
        // the list keys, and separates vouchers with ";". For two rows this gives "V001 S1;V002
        // S2", with the separator between each number and system.
        dataUniqueKey.forEach(threeTuple -> stringJoiner.add(threeTuple.item1 + "　" + threeTuple.item2));

        MultiLangEnumBridge successTipLocale = buttonEnum.getSuccessTipLocale();
        MultiLangEnumBridge tip = new MultiLangEnumBridge(successTipLocale.getDescription(), successTipLocale.getResourceID(), successTipLocale.getSystemType(), new Object[]{stringJoiner.toString()});

        getView().showSuccessNotification(tip.loadKDString());
        // The operation type key is the enum constant's name in lower case; for example, POSTING
        // becomes "posting".
        writeLog(new OperationTypeInfo(buttonEnum.name().toLowerCase(Locale.ENGLISH), buttonEnum.getButtonNameLocale()), tip);
    }

    private Set<Long> deleteCheck(ListSelectedRowCollection selectedRows) {
        Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        Set<String> failMsg = new HashSet<>(16);
        Set<String> removeNumbers = new HashSet<>(16);
        // The predicate decides for each candidate row. A source type other than B or C fails
        // first, then status D fails, and any other row is accepted and its number recorded.
        Set<Long> rmIds = EPMDVoucherHelper.getDeleteAbleIds(collect, dynamicObject -> {
            String sourceType = dynamicObject.getString("sourcestyperow");
            String number = dynamicObject.getString("numberrow");
            if (!(EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sourceType)
                    || EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sourceType))
            ) {
                //来源为凭证采集
                failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s来源类型为凭证采集，不能删除。", "EPMDVoucherListPlugin_15", "epm-epbs-formplugin"), number));
                return false;
            }
            if (EPMDVoucherDescConstant.BillStatus.D.getCode().equals(dynamicObject.getString("billstatusrow"))) {
                // 已过账
                failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s状态为已过账，不能删除。", "EPMDVoucherListPlugin_16", "epm-epbs-formplugin"), number));
                return false;
            }
            removeNumbers.add(number);
            return true;
        });
        // The delete log is written even when no row was accepted, in which case it carries an
        // empty number list.
        OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.DELETE,OperationMsgUtil.getDeleteSucWithNumber(String.join(";",removeNumbers)));
        if (failMsg.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EPMDVoucherListPlugin_18", "epm-epbs-formplugin"));
        } else {
            int fail = failMsg.size();
            // The success count is the number of distinct accepted numbers, and the failure count
            // is the number of distinct messages.
            ShowConfirmUtil.showTipNotification(getView(), String.format(ResManager.loadKDString("删除结果：成功%1$s条，失败%2$s条。", "EPMDVoucherListPlugin_19", "epm-epbs-formplugin"),removeNumbers.size(), fail), new ArrayList<>(failMsg));
        }
        return rmIds;

    }

    private String getEntityType() {
        // Assumes the form was opened as a list, and returns its bill form id, which serves as the
        // entity for every operation log written here.
        return (((ListShowParameter) (this.getView().getFormShowParameter())).getBillFormId());
    }
}
