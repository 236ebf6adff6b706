/*
 * Drives the ETL task list. It reformats the schedule column, routes toolbar operations to
 * dialogs, exports or state changes, and writes an operation log for each one. Two dialog round
 * trips return through closedCallBack. Adding or copying opens the epdm_etl_info modal with action
 * id "base_add", and its returned map then opens the task editor through openStepForm. Starting a
 * task first checks that the task is Deployed, then opens epdm_vouchercollection with action id
 * "startbtn". The values that dialog returns are merged into the task's parameter config and
 * submitted as a RunningConfig. A delete is logged in beforeDoOperation. Every other successful
 * operation is logged at the end of afterDoOperation.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.export.ExportDynamicParamVo;
import kd.epm.epbs.common.export.ExportDynamicUtil;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.CataLogPresetEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

public class EtlTaskListPlugin extends AbstractEtlListPlugin {

    /**
     * Used only to record a failed start-task log write without stopping the start dialog from
     * opening.
     */
    private static final Log			log			= LogFactory.getLog(EtlTaskListPlugin.class);
    /**
     * BTN_ADD and LIT_ADD are two operation keys that open the same add form.
     */
    private static final String BTN_ADD = "btnadd";
    private static final String LIT_ADD = "litadd";
    public static final String NOTICE_BTN = "notice_btn";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for(DynamicObject row : pageData){
            if("scheduled".equals(row.getString("run_type"))){
                // Only rows whose run_type is "scheduled" have their stored schedule replaced by
                // the text from getRecentTopPlansDesc, called with 2. Other rows keep their raw
                // value. The change affects only the page data being packaged.
                row.set("schedule", DataFlowTriggerUtil.getRecentTopPlansDesc(D.s(row.get("schedule")), 2));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if("bos_listf7".equals(this.getView().getFormShowParameter().getFormId()))
        {
            // When the list is shown as the bos_listf7 selector, the number column is packaged
            // without a hyperlink, so the number handling in billListHyperLinkClick does not run
            // there.
            e.getNoLinkKey().add("number");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // "base_add" is the action id for both the add and the copy dialogs.
        if("base_add".equals(actionId))
        {
            if(returnData != null)
            {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskListPlugin_1", "epm-epbs-formplugin", new Object[0]));
                // The returned map is expected to hold "number", "id" and, for a copy, "copyId".
                // openStepForm reads all three.
                Map<String, Object> openStepForm = (Map<String, Object>)returnData;
                openStepForm(openStepForm);
            }
        }else if("startbtn".equals(actionId)){
            if(returnData != null){
                EtlRunningConfigService runningConfigService = new EtlRunningConfigService();
                Map<String, Object> map = (Map<String, Object>)returnData;
                RunningConfig conf = new RunningConfig();
                // "id" is removed so the map holds only parameter values keyed by parameter
                // number. For example, {id:7, org:"A"} targets task 7 and sets the parameter
                // numbered "org" to "A". A parameter whose number is not in the map gets null.
                long id = D.l(map.remove("id"));
                conf.setTaskId(id);
                // 用回传的参数值填充任务的参数配置
                List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, (fieldItem) ->{
                    Map fieldMap = (Map)fieldItem;
                    fieldMap.put("value",map.get(fieldMap.get("number")));
                });
                conf.setParams(conf.listToParams(list));
                RunningStatus runningStatus = runningConfigService.setRunningParams(conf);
                // A status code of 200 is treated as a successful start. Any other code shows the
                // service's message in the error notification.
                if(200 == runningStatus.getCode()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("任务启动成功。", "EtlTaskListPlugin_2", "epm-epbs-formplugin", new Object[0]));
                }else{
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务启动失败：%1$s", "EtlTaskListPlugin_3", "epm-epbs-formplugin", new Object[0]), runningStatus.getMessage()));
                }
            }
        }
        // The list refreshes after any callback that returned data, including "refresh_list",
        // "running_conf" and "base_add".
        if(returnData != null)
        {
            ListView view = (ListView)this.getView();
            view.refresh();
        }
    }

    /**
     * Opens the epdm_etl_task editor in a new main tab, with the returned number and actType
     * "new".
     */
    private void openStepForm(Map<String, Object> returnData){
        // 新增页面打开时将任务编号存入参数中
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("number", returnData.get("number"));
        formShowParameter.setCustomParam("actType", "new");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("epdm_etl_task");
        formShowParameter.setPkId(returnData.get("id"));

        // 复制会将原数据id传入
        Object copyId = returnData.get("copyId");
        // When copyId is present it replaces the new id as the pk, and the iscopy flag is set for
        // the editor.
        if(copyId != null){
            formShowParameter.setPkId(copyId);
            formShowParameter.setCustomParam("iscopy", true);
        }

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Replaces the default link action on the number column. The task editor opens in a new
        // tab, and closing it refreshes the list through "refresh_list".
        if("number".equals(args.getFieldName())){
            args.setCancel(true);
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            // The page id joins the list page id with the pk, so each task gets its own editor
            // page id. With no focus row, the editor opens without a pk or actType.
            if(getFocusRowPkId() != null)// edit
            {
                formShowParameter.setPkId(getFocusRowPkId());
                formShowParameter.setPageId(this.getView().getPageId()+getFocusRowPkId());
                formShowParameter.setCustomParam("id", getFocusRowPkId());
                formShowParameter.setCustomParam("actType", "edit");
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_list"));
            this.getView().showForm(formShowParameter);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Delete is logged here, with the selected keys, before the operation runs.
        // afterDoOperation skips delete so it is not logged twice.
        if ("delete".equals(operateKey)) {

            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            String operateName = ResManager.loadKDString("删除", "EtlTaskListPlugin_4", "epm-epbs-formplugin", new Object[0]);
            writeLog("epdm_etl_task", new OpCodeInfo(operateKey, operateName), primaryKeyValues);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A failed result stops both routing and logging. A null result is treated as success.
        if (operationResult != null && (!operationResult.isSuccess())) {
            return;
        }
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        // The operation's display name comes from the option variable "operatename" and is only
        // used for the log.
        String operatename = formOperate.getOption().getVariableValue("operatename");
        Object[] primaryKeyValues = null;
        switch (operateKey) {
            case "export":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
                List<String> numbers = Arrays.stream(dynamicObjects).map(e -> e.getString("number")).collect(Collectors.toList());
                // Task numbers are joined with "&" and cut to 30 characters. For example,
                // "T001&T002" stays whole, while a longer join keeps its first 30 characters, and
                // ".dts" is added after the cut.
                String fileName = String.join("&", numbers);
                if(fileName.length()>30){
                    fileName = fileName.substring(0,30);
                }
                // Each task adds both its source and target model ids, so duplicates are possible.
                // refIds is empty only when no task was loaded, and refs then stays null.
                List<Long> refIds = new ArrayList<>(10);
                for(DynamicObject dynamicObject : dynamicObjects){
                    refIds.add(dynamicObject.getLong("datamodesrc_id"));
                    refIds.add(dynamicObject.getLong("datamodetar_id"));
                }
                DynamicObject[] refs = null;
                if(!refIds.isEmpty()){
                    // Finds the epdm_dm_preset records built on those data models, so they are
                    // exported along with the tasks.
                    DynamicObjectCollection collection = QueryServiceHelper.query("epdm_dm_preset", "id",new QFilter[]{
                            new QFilter("datamodel", "in", refIds),
                    });
                    List<Long> ids = collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    refs = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("epdm_dm_preset"));
                }
                QFilter qFilter = new QFilter("number", "in", CataLogPresetEnum.allNumbers());
                DynamicObjectCollection cataLogs = QueryServiceHelper.query("iscx_catalog", "id", qFilter.toArray());
                // Builds ids in the form "iscx_catalog_<id>" for the preset catalogs and passes
                // them as the export's last argument.
                Set<String> cataLogIds = cataLogs.stream().map(o -> "iscx_catalog_" + o.getLong("id")).collect(Collectors.toSet());
                Set<String> igPkSet = new HashSet<>(16);
                igPkSet.addAll(cataLogIds);
                ExportDynamicParamVo exportDynamicParamVo = new ExportDynamicParamVo(this.getView(),
                        fileName + ".dts",
                        dynamicObjects,
                        refs,
                        null,
                        igPkSet);
                ExportDynamicUtil.export(exportDynamicParamVo);
                break;
            case "import":
                Map<String, Object> params = new HashMap<>(16);
                params.put("entityName", "epdm_etl_task");
                // Opens the import form in a new tab with a page id tied to this list page, and
                // "refresh_list" reloads the list when it closes.
                FormOpener.showForm(this, "epdm_etl_task_import","",params,"refresh_list", ShowType.MainNewTabPage,"epdm_etl_task_import" + this.getView().getPageId());
                break;
            case "deploy_lst":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Passes ToBeDeployed as the only allowed current status and Deployed as the
                // target status to the inherited act.
                this.act(primaryKeyValues, "deploy", ResManager.loadKDString("部署任务", "EtlTaskListPlugin_7", "epm-epbs-formplugin", new Object[0]),
                        new ETLStatusEnum[]{ETLStatusEnum.ToBeDeployed},
                        ETLStatusEnum.Deployed);
                break;
            case "startbtn":
                // break only leaves the switch, so the log call below still runs here, with
                // primaryKeyValues null.
                if(getSelectedRows().size()>1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5", "epm-epbs-formplugin", new Object[0]));
                    break;
                }
                showVoucherCollectionPage();
                break;
            case "running_conf":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // The keys are read before the size check, and the dialog gets the first selected
                // key. Its action id is the operation key "running_conf".
                if(getSelectedRows().size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5", "epm-epbs-formplugin", new Object[0]));
                    break;
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("id", primaryKeyValues[0]);
                FormOpener.showForm(this,"epdm_etl_running_conf", ResManager.loadKDString("启动方案修改","EtlTaskListPlugin_6", "epm-epbs-formplugin", new Object[0]),param,operateKey);
                break;
            case "copy":
                if(getSelectedRows().size()>1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5", "epm-epbs-formplugin", new Object[0]));
                    break;
                }
                // 打开新增弹窗页面
                Object primaryKeyValue = getSelectedRows().get(0).getPrimaryKeyValue();
                primaryKeyValues = new Object[]{ primaryKeyValue };
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epdm_etl_info");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                Map<String, Object> customParams = formShowParameter.getCustomParams();
                customParams.put("iscopy", true);
                customParams.put("id", primaryKeyValue);
                customParams.put("actType", "new");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "base_add"));
                this.getView().showForm(formShowParameter);
                break;
            case "delete":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Keys are collected, but the log call below skips delete.
                break;
            case BTN_ADD:
            case LIT_ADD:
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Opens the base info form without a task id, and its result comes back through
                // "base_add".
                DataQueryUtil.openBaseInfoForm(this, null, "base_add");
                break;
            case NOTICE_BTN:
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Opens the notice-send list in a 1000 by 600 window.
                DataQueryUtil.openBaseList(this,1000, 600,"epdm_etl_notice_send");
                break;

            case "iscx_debug": // 加载定义调试
                FormOpener.showForm(this, "epdm_etl_iscx_debug","",null,operateKey);
                break;
            default:
                break;
        }
        // All other operations are logged here, after success, with whatever keys their case
        // collected, which may be null.
        if (!"delete".equals(operateKey)) {
            writeLog("epdm_etl_task", new OpCodeInfo(operateKey, operatename), primaryKeyValues);
        }

    }


    /**
     * Opens the start dialog for the first selected task. The task's status is reloaded from
     * storage, and any status other than Deployed shows an error and returns before the form
     * opens. With no selection the dialog opens without an id.
     */
    private void showVoucherCollectionPage(){
        FormShowParameter showParameter= new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("任务启动", "EtlTaskListPlugin_8", "epm-epbs-formplugin", new Object[0]));
        DynamicObject task = getFirstFromSelectedRows(this.getSelectedRows());
        if(null!=task){
            String status = D.s(task.get("status"));
            if(!ETLStatusEnum.Deployed.getNumber().equals(status)){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前选择的任务状态为[%s]，不满足执行条件。", "EtlTaskListPlugin_9", "epm-epbs-formplugin", new Object[0]),ETLStatusEnum.getName(status)));
                return;
            }
            long id = D.l(task.get("id"));
            showParameter.setCustomParam("id", id);
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "startbtn"));
        // A failure to write the start log is only logged as a warning, so the dialog still opens.
        try {
            writeLog(new OperationTypeInfo("starttask", new MultiLangEnumBridge("启动任务", "EtlTaskListPlugin_11", "epm-epbs-formplugin")), null);
        }catch (Exception e){
            log.warn(e.getMessage());
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Returns null for a null or empty selection. Otherwise it loads id, status and run_type of
     * the first selected row only.
     */
    public DynamicObject getFirstFromSelectedRows(ListSelectedRowCollection selectedRows){
        if(null==selectedRows || selectedRows.isEmpty()){
            return null;
        }
        QFilter filter = new QFilter("id","=", selectedRows.get(0).getPrimaryKeyValue());
        return BusinessDataServiceHelper.loadSingle("epdm_etl_task", "id,status,run_type", new QFilter[]{filter});
    }

    /**
     * Loads the tasks among the given keys whose status number is in the given list. Both filters
     * are applied together, so a key whose status is not in the list is left out.
     */
    @Override
    public DynamicObject[] getRowsByStatus(List<ETLStatusEnum> currList, Object[] primaryKeyValues) {
        List<String> statusList = currList.stream().map(ETLStatusEnum::getNumber).collect(Collectors.toList());
        QFilter filterStatus = new QFilter("status", "in", statusList);
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        return BusinessDataServiceHelper.load("epdm_etl_task", "id,status,run_type", new QFilter[]{filter,filterStatus});
    }

    @Override
    public void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {

    }

    @Override
    public void disable(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {

    }

    @Override
    public void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {

    }


}
