/*
 * Backs the cash flow list page and its collection action. In initialize it hooks the bill list so
 * that user preset columns are added, count columns are formatted, two extra properties are
 * registered on each query's return type, filters are adjusted and page rows are filled before
 * packaging. The common filters get their defaults and the user's saved filter settings only once
 * per page, tracked by a page cache flag. Export opens a confirmation box first, and the export
 * itself runs in confirmCallBack. Collection opens a modal form whose close callback starts an ETL
 * task with the returned values, shows the outcome and writes an operation log.
 */
package kd.epm.epdm.formplugin.cashflow;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.service.ExportBillListService;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.util.ListColumnEditUtil;

/**
 * 现金流列表插件
 */
public class EPMLCashFlowListPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the bill list control that initialize and both export paths look up.
     */
    private static final String BILL_LIST = "billlistap";
    /**
     * Operation key of the collection button, and also the close callback action id, so
     * closedCallBack only handles returns from the form opened by showVoucherCollectionPage.
     */
    private static final String BTN_COLLECTION = "btn_collection";
    // 导出确认回调
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    /**
     * Operation key of the export button, which leads to a confirmation box rather than an
     * immediate export.
     */
    private static final String BTN_EXPORT = "btn_export";
    // 是否第一次加载filter container
    private static final String CACHE_FIRST_VISIT = "first_visit";

    @Override
    public void initialize() {
        super.initialize();
        BillList bill = getView().getControl(BILL_LIST);
        //将用户预置字段加入到列表列
        bill.addCreateListColumnsListener(columnsArgs -> EPMLCashFlowHelper.addUserPresetToCol(columnsArgs.getListColumns()));
        // The predicate passes only properties whose name begins with "count" to the formatter, so
        // a property named "countdebit" is handled and "amount" is left as queried.
        bill.addPackageDataListener(e -> ListColumnEditUtil
            .formatDecimalAndHideZero(e, propertyName -> propertyName.startsWith("count")));

        // A custom data provider is installed so that every query builder the list uses is changed
        // before its query runs.
        bill.addCreateListDataProviderListener(e -> e.setListDataProvider(new ListDataProvider() {
            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                super.setQueryBuilder(queryBuilder);
                DynamicObjectType dt = queryBuilder.getReturnEntityType();
                // These two properties are added to the return type so that rows can hold values
                // that are not among the queried fields; they default to an empty string and null.
                dt.registerSimpleProperty(new DynamicSimpleProperty("cashflowitemname", String.class, ""));
                dt.registerSimpleProperty(new DynamicSimpleProperty("currencybasefilter", DynamicObject.class,
                    null));
                // The filters are changed in place after the base setup. The same helper is passed
                // to both export calls, so exported rows are filtered the same way as the list.
                EPMLCashFlowHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
            }
        }));

        // Runs on the queried page rows before they are packaged for display, so whatever the
        // helper sets on them is what gets shown.
        bill.addBeforePackageDataListener(e -> {
            DynamicObjectCollection pageData = e.getPageData();
            EPMLCashFlowHelper.queryNoAliasField(pageData);
        });
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        IPageCache pageCache = getView().getService(IPageCache.class);
        // The flag is null only on the first call for this page. Writing "v" afterwards makes
        // later filter container inits skip the defaults and saved settings, so filters the user
        // has changed are not overwritten.
        if (pageCache.get(CACHE_FIRST_VISIT) == null) {
            EPMDBalanceServiceHelper.initCommonFilterColumnsDefaultValue(args.getCommonFilterColumns());

            // 用户个性化设置转换到对应的FilterColumns
            DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_CASHFLOW, args::addFilterColumn);
            pageCache.put(CACHE_FIRST_VISIT, "v");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        if (BTN_COLLECTION.equals(itemKey)) {
            showVoucherCollectionPage();
        } else if (BTN_EXPORT.equals(itemKey)) {
            BillList billList = this.getControl(BILL_LIST);
            // Only a confirmation box is shown here; its callback id EXPORT_CONFIRM_BACK routes
            // the answer to confirmCallBack.
            ExportBillListService.exportConfirm(billList, new ConfirmCallBackListener(EXPORT_CONFIRM_BACK, this),
                EPMLCashFlowHelper::dealCommonBaseDataFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Export runs only for this callback id and only when the user answers Yes; No or closing
        // the box does nothing.
        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = this.getControl(BILL_LIST);
            EPMLCashFlowHelper.export(billList, EPMLCashFlowHelper::dealCommonBaseDataFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData;
        // returnData is assigned inside the condition. A null return, for example when the form is
        // closed without data, skips the task start.
        if (BTN_COLLECTION.equals(event.getActionId()) && (returnData = event.getReturnData()) != null) {
            voucherCollectionPageBack(returnData);
        }
    }

    private void showVoucherCollectionPage() {
        FormShowParameter showParameter = new FormShowParameter();
        // Opened as a modal form in add-new state.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setCaption(
            ResManager.loadKDString("现金流采集", "EPMLCashFlowListPlugin_1", "epm-epbs-formplugin",
                new Object[0]));
        // 以新增状态打开
        showParameter.setStatus(OperationStatus.ADDNEW);
        // tartype passes the cash flow preset id to the collection form.
        showParameter.setCustomParam("tartype", DataModelPresetEnum.T_EPM_CASHFLOW.getId());
        // The action id BTN_COLLECTION is what closedCallBack checks to recognise this form's
        // return.
        showParameter.setCloseCallBack(new CloseCallBack(this, BTN_COLLECTION));
        getView().showForm(showParameter);
    }

    // 现金流的采集完成后的回调。
    private void voucherCollectionPageBack(Object returnData) {
        // The returned data must be a Map whose "id" entry is a Long, otherwise the casts throw
        // ClassCastException. Removing "id" leaves only the entries keyed by parameter number.
        Map<?, ?> map = (Map<?, ?>) returnData;
        RunningConfig conf = new RunningConfig();
        Long id = (Long) map.remove("id");
        conf.setTaskId(id);

        // 获取任务对应的所有参数，并赋值
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, item -> {
            Map fieldMap = (Map<String, Object>) item;
            fieldMap.put("value", map.get(fieldMap.get("number")));
        });
        conf.setParams(conf.listToParams(list));
        // 执行任务
        EtlRunningConfigService configService = new EtlRunningConfigService();
        // The returned status decides the message below, and code 200 counts as a successful
        // start.
        RunningStatus runningStatus = configService.setRunningParams(conf);
        // 获取任务编码。
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number",
            new QFilter[]{new QFilter("id", "=", id)});
        // If no task row matches the id, an empty string is used as the number in the message.
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";

        MultiLangEnumBridge msg;
        if (200 == runningStatus.getCode()) {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。", "EPMLCashFlowListPlugin_2",
                "epm-epbs-formplugin", new Object[]{number});
            this.getView().showSuccessNotification(msg.loadKDString());
        } else {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动失败。",
                "EPMLCashFlowListPlugin_3", "epm-epbs-formplugin", new Object[]{number});
            // On failure the status message is appended to the localized text so the user sees the
            // reason.
            this.getView().showErrorNotification(msg.loadKDString() + runningStatus.getMessage());
        }
        // The log is written in both cases and records whichever message was built above.
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(),
            new OperationTypeInfo("cashflow_collect",
                new MultiLangEnumBridge("现金流余额采集","EPMLCashFlowListPlugin_5","epm-epbs-formplugin")), msg);
    }
}
