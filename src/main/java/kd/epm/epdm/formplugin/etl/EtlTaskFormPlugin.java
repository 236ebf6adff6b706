/*
 * Drives a four-step wizard form for editing and deploying an ETL task: source, target, processing
 * and launch plan, each on its own tab. On bind it loads the stored task header by id or number,
 * fills in the target data model, the target link and the required-field flags, and resets the
 * wizard to step 1. The model field optstep holds the current step (1 to 4); tab switching, the
 * data preview and the wizard step markers all read it. Operations are handled after they run:
 * save copies every form value onto the reloaded task and stores it as ToBeDeployed or Draft
 * depending on validation, and deploy validates again before deploying. Child selector forms
 * return their results through closedCallBack, and the results are written into the matching
 * entries or fields.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

/**
 * etl表单插件
 * plugin for EtlTaskForm
 */
public class EtlTaskFormPlugin extends AbstractFormPlugin implements WizardStepsListener, CellClickListener, ClickListener, BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(EtlTaskFormPlugin.class);

    /**
     * Key of the task number; it is read as a show parameter and also used as the model field, and
     * save and deploy reload the stored task by this value.
     */
    private final static String INPUT_NUM = "number";
    /**
     * Model field holding the current wizard step, kept between 1 and 4 by activeTab.
     */
    private final static String INPUT_OPT_STEP = "optstep";
    /**
     * Operation keys dispatched in afterDoOperation; the pre and next keys are also the keys of
     * the buttons enabled or disabled per step.
     */
    private final static String OPT_SAVE = "save";
    private final static String OPT_PRE = "pre";
    private final static String OPT_NEXT = "next";
    /**
     * Key of the tab container whose pages in tabKeys are switched by activeTab.
     */
    private final static String TAB_ID = "tabap";

    /**
     * Confirm callback id: when the answer is Yes, confirmCallBack clears the changed flag and
     * closes the view without saving.
     */
    private final static String DT_CHANGE_CALLBACK_ID = "contentChange";

    // tab page keys
    // tab页签id
    private final static String[] tabKeys = {"tabpageap1", "tabpageap2", "tabpageap3", "tabpageap4"};

    // tab page field keys for single values
    // tab页签的取值字段
    private final static String[] valueFields = {"datamodesrc", "linksrc", "datamodetar", "linktar","data_action", "batch_size",
            "default_script", "default_script_tag", "ext_script", "ext_script_tag", "timeout", "run_type", "max_threads", "work_area_size", "log_level", "checkpoint", "max_retry_times",
            "retry_interval", "failed_notice","success_notice", "schedule"};

    // tab page filed keys for Entity
    // tab页签的分录控件
    private final static String[] entityFields = {"result_fields", "filters", "order_by_fields", "tar_fields", "mapping_entries"};

    // tab page filed keys for Click
    // tab页签的点击事件
    private final static String[] clickKeys = {"filter_column", "filter_value_fixed", "field_name", "field_name_tar", "sort_field", "ts_field", "tar_column", "src_column", "aggr_fn",
            "btn_open_default_script", "btn_open_ext_script", "vc_rule" , "default_script", "auto_mapping","schedule","newbtn_err","newbtn_ok"};

    /**
     * Runs before the form binds data. It finds the task, sets up the target side for preset
     * target types, hides preset fixed-mapping fields and refreshes the required flags, then
     * clears the changed flag so that these programmatic edits are not treated as user edits.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // show page with tab#0 page
        super.beforeBindData(e);
        // The number is written into the model only when no id parameter is given; otherwise the
        // number is taken from the loaded record.
        String number = (String) getView().getFormShowParameter().getCustomParam(INPUT_NUM);

        //判断是否显示基础信息编辑
        String actType = (String)getView().getFormShowParameter().getCustomParam("actType");
        // The base-info edit button is shown only when the actType parameter equals "edit".
        getView().setVisible("edit".equals(actType), "base_edit_btn");

        QFilter filter;

        // An id parameter takes priority over the number for locating the task.
        if(null != getView().getFormShowParameter().getCustomParam("id")) {
            // 有 id 参数时按 id 查找任务
            // find the task by id when the id param is given
            Object id = getView().getFormShowParameter().getCustomParam("id");
            filter = new QFilter("id", "=", id);
        } else {
            // 否则按编码查找
            // otherwise find it by number
            getModel().setValue(INPUT_NUM, number);
            filter = new QFilter("number", "=", getModel().getValue(INPUT_NUM));
        }

        // Returns null when no task matches; the form then keeps its defaults and skips all of the
        // target setup below.
        DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_task", "id,number,tartype,status,datamodetar,linktar", new QFilter[]{filter});

        if(null != update) {
            // Writing the stored number back keeps the model number aligned with the record found
            // by id, because save and deploy look the task up by number.
            getModel().setValue(INPUT_NUM, update.get(INPUT_NUM));
        }

        // Every opening starts at step 1. Previous is disabled because step 1 is the lower bound,
        // and deploy stays disabled until the status check below.
        getModel().setValue(INPUT_OPT_STEP, 1);
        getView().setEnable(false, OPT_PRE);
        getView().setEnable(false, "deploy");
        if(null != update) {
            String tartype = update.getString("tartype");

            // Deploy becomes available only when the stored status equals the ToBeDeployed number.
            if(ETLStatusEnum.ToBeDeployed.getNumber().equals(update.getString("status"))) {
                getView().setEnable(true, "deploy");
            }

            // Any target type other than "other" pins the target data model to a preset and locks
            // the field. Voucher, balance, cashflow and T_BCM_MDDATA@FI each map to a preset id,
            // and any other value leaves the id at 0.
            if(!"other".equals(tartype)) {
                Long datamodelId = 0L;
                if("voucher".equals(tartype)) {
                    datamodelId = DataModelPresetEnum.T_EPM_VOUCHER.getId();
                } else if("balance".equals(tartype)) {
                    datamodelId = DataModelPresetEnum.T_EPM_BALANCE.getId();
                } else if("cashflow".equals(tartype)) {
                    datamodelId = DataModelPresetEnum.T_EPM_CASHFLOW.getId();
                }else if("T_BCM_MDDATA@FI".equals(tartype)){
                    datamodelId = DataModelPresetEnum.T_BCM_MDDATA.getId();
                }
                // The preset is filled in only when the stored task has no target model yet, so an
                // existing choice is kept.
                if(update.getLong("datamodetar") == 0) {
                    DynamicObject dataModel = DataModelServiceHelper.get().queryDataModel(datamodelId);
                    if(dataModel != null) {
                        getModel().setValue("datamodetar", dataModel.getLong("id"));
                    }
                }
                getView().setEnable(false, "datamodetar");
            }

            DynamicObject datamodetar = (DynamicObject) getModel().getValue("datamodetar");
            if(datamodetar != null) {

                DynamicObjectCollection tarFields = getModel().getEntryEntity("tar_fields");

                // PRESET_DM_FIX_MAPPING is keyed by data model id. Its fields are removed from the
                // mapping and target grids so the user cannot edit them, and save() appends them
                // again with their fixed values.
                Map<String, Object> dixMap = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(datamodetar.getLong("id"));
                if(dixMap != null) {
                    DynamicObjectCollection mappingEntries = getModel().getEntryEntity("mapping_entries");
                    if(mappingEntries != null) {
                        mappingEntries.removeIf(row -> dixMap.containsKey(row.getString("tar_column")));
                    }

                    if(tarFields != null) {
                        tarFields.removeIf(row -> dixMap.containsKey(row.getString("field_name_tar")));
                    }
                }



                // Refreshes each target row's required flag from the current data model
                // definition; a missing is_required counts as false, and rows whose field is no
                // longer in the model keep their old flag.
                if(tarFields != null) {
                    DynamicObject dataModel = DataModelServiceHelper.get().queryDataModel(datamodetar
                            .getPkValue());
                    List<JSONObject> tarFieldList = EPDMETLTaskHelper.getTarFields(dataModel);
                    Map<String, Object> fieldMap = new HashMap<>();
                    for(JSONObject o : tarFieldList) {
                        fieldMap.put(o.getString("field"), o.get("is_required") == null ? Boolean.FALSE : o.get("is_required"));
                    }
                    for(DynamicObject tarField : tarFields) {
                        Object isRequired = fieldMap.get(tarField.getString("field_name_tar"));
                        if(isRequired != null) {
                            tarField.set("is_required", isRequired);
                        }
                    }
                }

            }

            // When no target link is stored, the first database link of type "self" with
            // source_app "epm" is used as the default.
            if(update.getLong("linktar") == 0) {
                filter = new QFilter("database_type", "=", "self");
                filter.and(new QFilter("source_app", "=", "epm"));
                DynamicObject dataLink = QueryServiceHelper.queryOne("isc_database_link", "id,number,name", new QFilter[]{filter});
                if(null != dataLink) {
                    getModel().setValue("linktar", dataLink.getLong("id"));
                }
            }
        }

        EtlValidityUtil.setDefValue(getModel());
        DynamicObjectCollection mappingEntries = getModel().getEntryEntity("mapping_entries");
        if(mappingEntries != null) {
            // Copies each mapping row's vc_rule into vc_rule_hidden so that both columns start
            // with the same value.
            for(DynamicObject obj : mappingEntries) {
                obj.set("vc_rule_hidden", obj.get("vc_rule")); //给隐藏字段赋值
            }
        }
        // Without this reset, the setValue calls above would mark the form as changed, and
        // beforeDoOperation would reset the trigger parameters on the first operation.
        getModel().setDataChanged(false);

    }

    /**
     * Replaces every target-field row with the fields of the given data model; called from
     * propertyChanged when the target model changes. Rows are created in one batch and filled by
     * index, so row i holds field i; an empty field list leaves the grid empty.
     */
    private void initTarFields(DynamicObject dataModel) {
        List<JSONObject> tarFields = EPDMETLTaskHelper.getTarFields(dataModel);
        getModel().deleteEntryData("tar_fields");
        if(!tarFields.isEmpty()) {
            getModel().batchCreateNewEntryRow("tar_fields", tarFields.size());
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("tar_fields");
            for(int i = 0; i < tarFields.size(); i++) {
                JSONObject fieldObj = tarFields.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                entry.set("field_name_tar", fieldObj.get("field"));
                entry.set("data_type_tar", fieldObj.get("data_type"));
                entry.set("field_label_tar", fieldObj.get("label"));
                Boolean aFalse = fieldObj.getBoolean("is_required");
                entry.set("is_required", aFalse);
            }
        }
        getView().updateView("tar_fields");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires the wizard's step clicks to update(), cell clicks on the three source grids to this
     * plugin, the controls in clickKeys to click(), and the F7 lookups of the link, notice and
     * source-model fields to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Wizard wizard = this.getControl("wizardap");
        wizard.addWizardStepsListener(this);

        EntryGrid filters = this.getControl("filters");
        EntryGrid result_fields = this.getControl("result_fields");
        EntryGrid order_by_fields = this.getControl("order_by_fields");
        filters.addCellClickListener(this);
        result_fields.addCellClickListener(this);
        order_by_fields.addCellClickListener(this);

        addClickListeners(clickKeys);

        BasedataEdit linkSrcF7 = this.getView().getControl("linksrc");
        linkSrcF7.addBeforeF7SelectListener(this);
        BasedataEdit linkTarF7 = this.getView().getControl("linktar");
        linkTarF7.addBeforeF7SelectListener(this);

        BasedataEdit faiNoticeF7 = this.getView().getControl("failed_notice");
        faiNoticeF7.addBeforeF7SelectListener(this);
        BasedataEdit succNoticeF7 = this.getView().getControl("success_notice");
        succNoticeF7.addBeforeF7SelectListener(this);

        BasedataEdit dataModeSrcNoticeF7 = this.getView().getControl("datamodesrc");
        dataModeSrcNoticeF7.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the selection lists before an F7 opens. Link lookups receive source_app "epm" as a
     * parameter, notice lookups are filtered to the current target data model, and the source
     * model list is filtered to source_app "epm".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        if("linksrc".equals(name) || "linktar".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if("failed_notice".equals(name) || "success_notice".equals(name)) {
            ListShowParameter listParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
            DynamicObject obj = (DynamicObject) getModel().getValue("datamodetar");
            // With no target model, or one whose id is not positive, the notice list is filtered
            // on model id 0 instead of being left unfiltered.
            if(null != obj && D.l(obj.get("id")) > 0L) {
                listFilterParameter.getQFilters().add(new QFilter("data_model.id","=",D.l(obj.get("id"))));
            } else {
                listFilterParameter.getQFilters().add(new QFilter("data_model.id","=",0L));
            }
        } else if("datamodesrc".equals(name)) {
            ListShowParameter listParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
            //筛选绩效的数据模型
            listFilterParameter.getQFilters().add(new QFilter("source_app","=","epm"));
        }
    }

    /**
     * Keeps dependent data consistent when certain fields change. Only the first entry of the
     * change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // 触发同步过滤条件
        // 触发更新过滤条件变量
        if("datamodetar".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();

            // Clearing the target model (null new value) leaves the existing target rows in place.
            if(newValue != null) {
                DynamicObject dataModel = DataModelServiceHelper.get().queryDataModel(newValue
                        .getPkValue());
                initTarFields(dataModel);
            }

        } else if("datamodesrc".equals(key)) {
            // The source result, filter and order entries refer to columns of the old source
            // model, so they are all cleared when the source model changes.
            getModel().deleteEntryData("result_fields");
            getModel().deleteEntryData("filters");
            getModel().deleteEntryData("order_by_fields");
        } else if("isvar".equals(key) || "filter_compare".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            int idx = changeData.getRowIndex();
            boolean isVar;
            // FIXME isvar在变的时候，是否取到筛选方式的值,filter_compare或许是个混乱值
            if("isvar".equals(key)) {
                isVar = D.x(changeData.getNewValue());
            } else {
                isVar = D.x(getModel().getEntryEntity("filters").get(idx).get("isvar"));
            }
            if(isVar) {
                DynamicObject obj = changeData.getDataEntity();
                if(!StringUtils.isEmpty(obj.getString("filter_column")) && !StringUtils.isEmpty(obj.getString("filter_compare"))) {
                    CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
                    String val = obj.getString("filter_column") + "_" + compareType.name();
                    val = val.toLowerCase(Locale.ROOT);
                    if(!StringUtils.isEmpty(val)) {
                        val = val.replace(".", "_");
                    }
                    val = "<%" + val + "%>";
                    getModel().setValue("filter_value_fixed", val, idx);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择：条件字段和比较方式。","EtlTaskFormPlugin_1", "epm-epbs-formplugin"));
                }
            } else {
                // When the variable flag is turned off, the value is cleared only if it starts
                // with "<%", so a fixed value the user typed is kept.
                String val = getModel().getEntryEntity("filters").get(idx).getString("filter_value_fixed");
                if(null != val && val.startsWith("<%") ) {
                    getModel().setValue("filter_value_fixed", "", idx);
                }
            }

            // IS_NULL and IS_NOT_NULL take no operand, so the row's variable flag and its value
            // are both cleared whatever was chosen before.
            DynamicObject obj = changeData.getDataEntity();
            if(!StringUtils.isEmpty(obj.getString("filter_compare"))) {
                CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
                if(compareType == CompareTypeEnum.IS_NULL || compareType == CompareTypeEnum.IS_NOT_NULL) {
                    getModel().setValue("isvar", false, idx);
                    getModel().setValue("filter_value_fixed", "", idx);
                }
            }
        }
    }

    /**
     * Runs before every operation. It blocks deleting required target fields and resets the
     * trigger parameters when the form has unsaved changes.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();

        // Matches any operation key that contains this text. The selected rows are scanned,
        // stopping at the first required row or at the first index beyond the entry size, and the
        // operation is cancelled if a required row is found.
        if(operateKey.contains("deleteentry_tar_col")) {
            EntryGrid entryGrid = (EntryGrid) getControl("tar_fields");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("tar_fields");
            int size = entryEntity.size();
            boolean hasRequired = false;
            for (int selectRow : selectRows) {
                if (selectRow >= size){
                    break;
                }
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                if(dynamicObject.getBoolean("is_required")) {
                    hasRequired = true;
                    break;
                }
            }
            if(hasRequired) {
                getView().showTipNotification(ResManager.loadKDString("必填字段不允许删除。","EtlTaskFormPlugin_2", "epm-epbs-formplugin"));
                args.setCancel(true);
            }
        }

        if (getModel().getDataChanged()){
            DataFlowTriggerUtil.resetParams(this, getModel());
        }
    }

    /**
     * Dispatches completed operations by key and then writes an operation log. The default log
     * text is "编码：<number>", and some branches replace it. A failed operation result returns
     * before both the dispatch and the log; every break inside the switch still reaches writeLog.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        Tab tab = this.getControl(TAB_ID);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult!=null&&!operationResult.isSuccess()){
            return;
        }

        MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("编码：%s", "EtlTaskFormPlugin_3", "epm-epbs-formplugin", new Object[]{getModel().getValue(INPUT_NUM)+""});
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOption().getVariableValue("operatename");
        switch(args.getOperateKey()) {
            case OPT_SAVE:

                save();
                break;
            case OPT_PRE:
                // Pre and next move the step by -1 or +1; passing type 0 tells activeTab to treat
                // the move as relative.
                activeTab(tab, -1,0);
                break;
            case OPT_NEXT:
                activeTab(tab, 1,0);
                break;
            case "auto_fill":
                DataQueryUtil.autofill("field_name", getView(), getModel());
                break;
            case "auto_fill_tar":
                DataQueryUtil.autofill("field_name_tar", getView(), getModel());
                break;
            case "auto_mapping":
                DataQueryUtil.autoMapping(getView(), getModel());
                break;
            case "base_edit":
                //打开基础信息维护表单
                DataQueryUtil.openBaseInfoForm(this,getModel().getValue("id"),"base_edit");
                break;

            // Deploy validates all four tabs first, then reloads the full task by number. Only a
            // task in ToBeDeployed status is deployed; a null result from deployOneWithRetry
            // counts as failure. On success the task is saved and a parent list view, if any, is
            // refreshed.
            case "deploy":
                try {
                    StringBuilder validityMsg = new StringBuilder();
                    if(!validity(validityMsg)) {
                        opDescriotion = new MultiLangEnumBridge("部署失败", "EtlTaskFormPlugin_18", "epm-epbs-formplugin");
                        getView().showErrorNotification(ResManager.loadKDString("部署失败：%s","EtlTaskFormPlugin_4", "epm-epbs-formplugin", validityMsg.toString()));
                        break;
                    }

                    QFilter filter = new QFilter("number", "=", getModel().getValue(INPUT_NUM));
                    Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_task");
                    DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_task", String.join(",", (Iterable<? extends CharSequence>) propertyToAlias.keySet()),
                            new QFilter[] { filter });
                    DynamicObject task = load.length > 0 ? load[0] : null;

                    if(null != task) {
                        if (ETLStatusEnum.ToBeDeployed.getNumber().equals(task.getString("status"))) {
                            if(null == DataQueryUtil.deployOneWithRetry(task,ETLStatusEnum.Deployed,new IscxService(),5)) {
                                opDescriotion = new MultiLangEnumBridge("部署失败，请稍后再试。","EtlTaskFormPlugin_5", "epm-epbs-formplugin");
                                getView().showErrorNotification(opDescriotion.loadKDString());
                            } else {
                                SaveServiceHelper.save(new DynamicObject[] { task });
                                if (getView().getParentView() instanceof ListView) {
                                    ((ListView) getView().getParentView()).refresh();
                                }

                                opDescriotion = new MultiLangEnumBridge("部署成功。","EtlTaskFormPlugin_6", "epm-epbs-formplugin");
                                getView().showSuccessNotification(opDescriotion.loadKDString());
                            }
                        } else {
                            // Any other status is reported by name, or as "Unknown" when the
                            // number matches no enum value.
                            ETLStatusEnum etlStatusEnum = ETLStatusEnum.getByNumber(task.getString("status"));
                            String statusName = null == etlStatusEnum ? "Unknown" : etlStatusEnum.getName();

                            opDescriotion = new MultiLangEnumBridge("当前任务状态为[%s]，不满足部署条件。","EtlTaskFormPlugin_7", "epm-epbs-formplugin", new Object[]{statusName});
                            getView().showErrorNotification(opDescriotion.toString());
                        }
                    }
                } catch (Exception e) {
                    opDescriotion = new MultiLangEnumBridge("部署失败", "EtlTaskFormPlugin_18", "epm-epbs-formplugin");
                    getView().showErrorNotification(ResManager.loadKDString("部署失败：%s","EtlTaskFormPlugin_4", "epm-epbs-formplugin", e.getMessage()));
                }
                finally {
                    getModel().setDataChanged(false);
                }
                break;
            // Previews data for the current step: steps 0 and 1 use the source model, link and
            // result fields together with the order and where clauses built from the entries, and
            // step 2 uses the target side with no ordering or filtering. At steps 3 and 4 the
            // model stays null and the "select data model" error is shown; activeTab hides the
            // button there anyway.
            case "viewdata":
            {
                DynamicObject modelObject = null;
                DynamicObject linkObject = null;
                DynamicObjectCollection fieldEntity = null;
                String fieldKey = null;
                String labelKey = null;
                String orderBy = "";
                String where = "";

                Map<String,Object> param = new HashMap<>(16);

                switch((int) getModel().getValue("optstep")) {
                    case 0:
                    case 1:
                        modelObject = (DynamicObject) getModel().getValue("datamodesrc");
                        linkObject = (DynamicObject) getModel().getValue("linksrc");
                        fieldEntity = getModel().getEntryEntity("result_fields");
                        fieldKey = "field_name";
                        labelKey = "field_label";
                        orderBy = getOrder();
                        where = getWhere();

                        break;
                    case 2:
                        modelObject = (DynamicObject) getModel().getValue("datamodetar");
                        linkObject = (DynamicObject) getModel().getValue("linktar");
                        fieldEntity = getModel().getEntryEntity("tar_fields");
                        fieldKey = "field_name_tar";
                        labelKey = "field_label_tar";
                        break;
                }

                if(null == modelObject || modelObject.getLong("id") <= 0L) {
                    opDescriotion = new MultiLangEnumBridge("请选择数据模型。", "EtlTaskFormPlugin_8","epm-epbs-formplugin");
                    getView().showErrorNotification(opDescriotion.toString());
                    break;
                }

                if(null == linkObject || linkObject.getLong("id") <= 0L) {
                    opDescriotion = new MultiLangEnumBridge("请选择连接配置。", "EtlTaskFormPlugin_9", "epm-epbs-formplugin");
                    getView().showErrorNotification(opDescriotion.toString());
                    break;
                }

                // Without field rows, null fields and headers are passed. Otherwise the field map
                // is keyed by name, so duplicate names collapse into one key, while the headers
                // keep one label per row in entry order.
                if(null == fieldEntity || fieldEntity.isEmpty()) {
                    param.put("fields",null);
                    param.put("headers",null);
                } else {
                    Map<String, Integer> fieldMap = new HashMap<>();
                    LinkedList<String> headers = new LinkedList<>();
                    for(DynamicObject dy : fieldEntity) {
                        fieldMap.put(dy.getString(fieldKey), 1);
                        headers.add(dy.getString(labelKey));
                    }
                    param.put("fields",fieldMap);
                    param.put("headers",headers);
                }

                param.put("order", orderBy);
                param.put("where", where);
                param.put("dblink", linkObject.getLong("id"));
                param.put("datamodel", modelObject.getLong("id"));
                // Opens the data view under action id "viewdata"; closedCallBack has no branch for
                // this id, so whatever the view returns is ignored.
                FormOpener.showForm(this, "epdm_etl_data_view", "", param, "viewdata");
            }
                break;
            default:
                break;
        }

        // 新建日志
        writeLog(new OpCodeInfo(formOperate.getOperateKey(),formOperate.getOperateName().getLocaleValue_zh_CN()), opDescriotion);
    }

    /**
     * Builds the preview ORDER BY text from the order-by entry rows.
     */
    private String getOrder() {
        DynamicObjectCollection obc = getModel().getEntryEntity("order_by_fields");
        return EtlDataViewHelper.getOrderFromFilterEntity(obc);
    }

    /**
     * Builds the preview WHERE text from the filter entry rows, passing null as the second
     * argument.
     */
    private String getWhere() {
        DynamicObjectCollection obc = getModel().getEntryEntity("filters");
        return EtlDataViewHelper.getWhereFromFilterEntity(obc, null);
    }
    /**
     * Opens a field-selection form for the clicked control. A text edit passes the entry row that
     * getEntryRowIndex finds for its key, while a button always passes row 0; the control key
     * becomes the selector's action.
     */
    @Override
    public void click(EventObject evt) {
        // 控件点击事件
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);
            DataQueryUtil.showFieldSelectForm(this, getModel(), fieldKey,row);
        } else if (src instanceof Button) {
            String fieldKey = ((Button) src).getKey();
            DataQueryUtil.showFieldSelectForm(this, getModel(), fieldKey,0);
        }
    }

    /**
     * Receives the results of child forms by action id. closedResourceSelector is called for every
     * action first. A KDBizException from any branch is shown as a tip instead of being thrown
     * further.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        try{
            FormOpener.closedResourceSelector(this, event);
            Object returnData = event.getReturnData();
            switch (action) {
                case "filters":
                case "result_fields":
                case "tar_fields":
                case "order_by_fields":
                case "mapping_entries":
                    DataQueryUtil.setFields(getModel(), getView(), returnData, action);
                    break;
                case "filter_value_fixed":
                    DataQueryUtil.setFilterFixedValue(getModel(), getView(), returnData);
                    break;
                // If some returned fields are already mapped, the list is cached as JSON under
                // "get_fields" and the user is asked to confirm overwriting. The answer arrives
                // later in confirmCallBack, which needs the cached list to apply it.
                case "get_fields":
                    if(returnData instanceof List) {
                        List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
                        List<String> res = DataQueryUtil.findReMappingList(getModel(), dataList);
                        if(res.isEmpty()) {
                            DataQueryUtil.setMappingFields(this, getModel(), dataList);
                        } else {
                            String callbackId = "get_fields";
                            String json = JSONArray.toJSONString(dataList);
                            getView().getPageCache().put(callbackId, json);
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callbackId, this);
                            String confirmTip = String.format(ResManager.loadKDString("以下 %s 字段重复映射，确定要覆盖吗？", "EtlTaskFormPlugin_10", "epm-epbs-formplugin"), res);
                            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }

                    break;
                case "get_aggr_fn":
                    DataQueryUtil.setReturnVariable(event, this.getView(), "mapping_entries", "aggr_fn", "aggr_fn");
                    break;
                case "get_default_script":
                    setScriptFromEditor(event,"default_script");
                    break;
                case "get_ext_script":
                    setScriptFromEditor(event,"ext_script");
                    break;
                // The schedule editor returns a map whose cron_expr becomes the schedule value; a
                // null return leaves the schedule unchanged.
                case "schedule":
                    if(returnData != null) {
                        this.getModel().setValue("schedule", ((Map<String, Object>) returnData).get("cron_expr"));
                    }
                    break;
                case "mapping_vc_rule":
                    DataQueryUtil.setReturnVariable(event, this.getView(), "mapping_entries", "name_number", "vc_rule");
                    break;
                // The returned noticeId is written to the field named by the action, either
                // success_notice or failed_notice.
                case "success_notice":
                case "failed_notice":
                    if(returnData != null) {
                        this.getModel().setValue(action, ((Map<String, Object>) returnData).get("noticeId"));
                    }
                    break;
            }
        }catch(KDBizException e){
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Stores the editor's "remark" in the field and its "script" in the matching _tag field; for
     * default_script, default_script_tag is also refreshed on screen. A null return leaves both
     * unchanged.
     */
    private void setScriptFromEditor(ClosedCallBackEvent e,String field){
        Map<String, Object> params = (Map<String, Object>) e.getReturnData();
        if(params != null){
            this.getModel().setValue(field, params.get("remark"));
            this.getModel().setValue(field + "_tag", params.get("script"));
            this.getView().updateView(field + "_tag");
        }
    }

    /**
     * 切换选卡, 校验前一页
     *
     * @param type 0-手工点击, 其它跳转
     */
    private void activeTab(Tab tab, int cmp, int type) {
        // A positive type is an absolute 1-based step, as passed by update(). Otherwise the
        // current step plus cmp is clamped to 1..4: next at step 4 gives 5, which stays 4, and
        // previous at step 1 gives 0, which becomes 1.
        int step = 1;
        if(type > 0) {
            step = type;
        } else {
            // 设置选卡索引
            step = (int) getModel().getValue(INPUT_OPT_STEP);
            step += cmp;
            step = Math.max(1, step);
            step = Math.min(4, step);
        }

        // idx is the 0-based index used for tabKeys and for the wizard.
        int idx = step - 1;
        tab.activeTab(tabKeys[idx]);
        getModel().setValue(INPUT_OPT_STEP, step);

        // Preview is shown only on steps 1 and 2, which are the steps the viewdata branch can
        // handle.
        getView().setVisible(step < 3, "viewdata");
        getView().setEnable(step > 1, OPT_PRE);
        getView().setEnable(step < 4, OPT_NEXT);
        // Entering step 4, the launch plan, resets the trigger parameters.
        if(step == 4)
            DataFlowTriggerUtil.resetParams(this, getModel());

        // 标注数据映射来源于数据过滤列表
        if(step > 2) {
            DataQueryUtil.updateMapping(getView(), getModel());
        }
        // 标注导航中对应选项卡错误
        Boolean[] stepValidity = {false, false, false, false};
        Wizard wizard = this.getControl("wizardap");
        // 选项卡跳转时校验，否则摒弃
        if(step > 1) {
            String validityMsg = validityTab(wizard, idx, stepValidity);
            if(!StringUtils.isEmpty(validityMsg)) {
                getView().showTipNotification(validityMsg, 3000);
            }
        } else {
            Map<String, Object> currentStepMap = new HashMap<>(16);
            currentStepMap.put("currentStep", idx);
            currentStepMap.put("currentStatus", "process");
            wizard.setWizardCurrentStep(currentStepMap);
        }

    }


    /**
     * Rebuilds the wizard's step options. Titles come from getWizTitle, which has four entries, so
     * the wizard must not have more than four steps. Steps up to step-1 are validated and marked
     * finish or error through stepValidity, and the later steps keep their previous status. The
     * collected messages are returned.
     */
    private String validityTab(Wizard wizard, int step, Boolean[] stepValidity) {
        int idx = step - 1;
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        int size = stepsOptions.size();
        List<StepsOption> newOptions = new ArrayList<>(size);

        StringBuilder validityMsg = new StringBuilder();

        for(int i = 0; i < size; i++) {
            StepsOption opt = new StepsOption();
            opt.setTitle(new LocaleString(getWizTitle()[i]));

            // 设置导航状态
            opt.setStatus(stepsOptions.get(i).getStatus());
            if(i <= idx) {
                validityMsg.append(EtlValidityUtil.validityTab(getModel(), i, stepValidity));
                if(stepValidity[i]) {
                    opt.setStatus("finish");
                } else {
                    opt.setStatus("error");
                }
            }
            newOptions.add(opt);
        }

        stepsOptions.clear();
        wizard.setWizardStepsOptions(newOptions);

        Map<String, Object> currentStepMap = new HashMap<>(16);
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);

        return validityMsg.toString();
    }

    /**
     * Clears the business-changed state of optstep, so moving between wizard steps alone does not
     * count as an unsaved edit when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dyo = this.getModel().getDataEntity();
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty("optstep");
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
    }

    /**
     * Handles confirm answers. For "get_fields", a Yes parses the cached JSON back into a list of
     * maps, skips null elements and applies the mapping; a parse or apply error is rethrown as
     * KDBizException, and the cache entry is removed in either case. After a Cancel the cache
     * entry stays.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (StringUtils.equals(DT_CHANGE_CALLBACK_ID, evt.getCallBackId())) {
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                getModel().setDataChanged(false);
                getView().close();
                return;
            }
        } else if(StringUtils.equals("get_fields", evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                String json = getView().getPageCache().get("get_fields");
                List<Map<String, Object>> dataList = new ArrayList<>();
                try {
                    JSONArray array = JSON.parseArray(json);
                    Iterator<Object> itors = array.stream().iterator();
                    while (itors.hasNext()) {
                        Object obj = itors.next();
                        if(null != obj) dataList.add((Map<String, Object>) obj);
                    }
                    DataQueryUtil.setMappingFields(this, getModel(), dataList);
                } catch(Exception e) {
                    throw new KDBizException(e.getMessage());
                } finally {
                    getView().getPageCache().remove("get_fields");
                }
            }
        }
    }

    /**
     * The wizard reports a 0-based step, so adding 1 gives the absolute step for activeTab. For
     * example, clicking the third step gives value 2, type 3 and tab tabpageap3.
     */
    @Override
    public void update(StepEvent stepEvent) {
        Tab tab = this.getControl(TAB_ID);
        int value = stepEvent.getValue() + 1;
        activeTab(tab, 0, value);
    }

    /**
     * 校验数据
     * verify data
     *
     * @param validityMsg 收集的校验信息
     * @return 是否全部校验通过
     */
    private boolean validity(StringBuilder validityMsg) {
        // step validity
        Boolean[] stepValidity = {false, false, false, false};
        // All four tabs are checked into one shared stepValidity array, and the trigger parameters
        // are reset after the last tab. The target and mapping checks are appended, and the result
        // is valid only when no message was collected at all.
        for(int i = 0; i < 4; i++) {
            validityMsg.append(EtlValidityUtil.validityTab(getModel(), i, stepValidity));
            if(i == 3)
                DataFlowTriggerUtil.resetParams(this, getModel());
        }
        validityMsg.append(EtlValidityUtil.validityTarAndMaping(getModel()));

        return StringUtils.isEmpty(validityMsg.toString());
    }

    private void save() {
        // step validity
        StringBuilder validityMsg = new StringBuilder();
        // A failed validation does not stop the save; it only sets the status to Draft and lists
        // the reasons.
        boolean validity = validity(validityMsg);

        // 按编码加载已有任务
        QFilter filter = new QFilter("number", "=", getModel().getValue(INPUT_NUM));
        Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_task");
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_task", String.join(",", (Iterable<? extends CharSequence>) propertyToAlias.keySet()),
                new QFilter[] { filter });
        // When no stored task has this number, the save fails with an error; this method only
        // updates existing tasks and never creates one.
        DynamicObject update = load.length > 0 ? load[0] : null;

        if(null != update) {
            // Copies every single-value field from the form onto the loaded task, using the same
            // property key on both.
            for(String key : valueFields) {
                setDynamicObject(update, key);
            }

            // Copies each entry grid onto the task.
            for(String key : entityFields) {
                DataQueryUtil.setEntry(getModel(), key, update);
            }

            // 手动运行置为空
            if("manual".equals(update.getString("run_type"))) {
                update.set("schedule", "");
            }

            DynamicObject datamodetar = (DynamicObject) getModel().getValue("datamodetar");
            Long id = datamodetar == null ? 0L : datamodetar.getLong("id");
            // Preset fixed mappings are looked up by the target model id, which is 0 when no model
            // is selected.
            Map<String, Object> presetDmFixmap = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(id);

            // Appends the preset fields that beforeBindData hid from the grids back to the stored
            // target fields and mappings. Fields missing from the data model's field list are
            // skipped.
            if(presetDmFixmap != null) {
                DynamicObject dataModel = DataModelServiceHelper.get().queryDataModel(id);
                JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModel);
                // Collectors.toMap throws IllegalStateException if the data model lists the same
                // field name twice.
                Map<String, JSONObject> fieldMap = dataModelFields.stream().collect(Collectors.toMap(o->((JSONObject) o).getString("field"), o->(JSONObject) o));
                DynamicObjectCollection tarFields = update.getDynamicObjectCollection("tar_fields");
                for (Map.Entry<String, Object> datamodetarEntry : presetDmFixmap.entrySet()) {
                    String field = datamodetarEntry.getKey();
                    JSONObject jsonObject = fieldMap.get(field);
                    if(jsonObject != null){
                        DynamicObject entry = tarFields.addNew();
                        entry.set("field_name_tar", field);
                        entry.set("data_type_tar", jsonObject.get("data_type"));
                        entry.set("field_label_tar", jsonObject.get("label"));
                    }
                }

                DynamicObjectCollection mappingEntries = update.getDynamicObjectCollection("mapping_entries");
                for (Map.Entry<String, Object> datamodetarEntry : presetDmFixmap.entrySet()) {
                    String field = datamodetarEntry.getKey();
                    JSONObject jsonObject = fieldMap.get(field);
                    if(jsonObject != null){
                        DynamicObject entry = mappingEntries.addNew();
                        entry.set("tar_column", field);
                        entry.set("tar_desc", jsonObject.get("data_type"));
                        // The fixed value defaults to the preset map value. fcollecttask (matched
                        // case-insensitively) takes the task number instead, and fsourcesystem
                        // takes the source link number when a link is selected.
                        entry.set("fixed_value", datamodetarEntry.getValue());
                        if("fcollecttask".equalsIgnoreCase(field)){
                            entry.set("fixed_value",  getModel().getValue("number"));
                        }
                        if("fsourcesystem".equalsIgnoreCase(field)){
                            DynamicObject linksrc = ((DynamicObject) getModel().getValue("linksrc"));
                            if(linksrc!=null) {
                                entry.set("fixed_value", linksrc.getString("number"));
                            }
                        }
                    }
                }
            }

            // A valid task becomes ToBeDeployed, which is the status deploy requires; an invalid
            // one is stored as Draft.
            if(validity) {
                update.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
            } else {
                update.set("status", ETLStatusEnum.Draft.getNumber());
            }

            // The params entry is copied onto the task after the status is set and before the
            // save.
            DataQueryUtil.setEntry(getModel(), "params", update);

            SaveServiceHelper.save(new DynamicObject[] {update});
            getModel().setDataChanged(false);
            if(validity) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskFormPlugin_11", "epm-epbs-formplugin"));
                // Deploy is enabled only after a save that passed validation.
                getView().setEnable(true, "deploy");
            } else {
                getView().showTipNotification(String.format(ResManager.loadKDString("保存成功，状态为[草稿]，原因如下：%s", "EtlTaskFormPlugin_12", "epm-epbs-formplugin"), validityMsg));
            }

        } else {
            getView().showErrorNotification(ResManager.loadKDString("保存失败。", "EtlTaskFormPlugin_13", "epm-epbs-formplugin"));
        }
    }

    /**
     * Copies one form value onto the task under the same key; the form field and the entity
     * property must share that key.
     */
    private void setDynamicObject(DynamicObject obj, String key) {
        obj.set(key, getModel().getValue(key));
    }

    /**
     * Localized titles for the four wizard steps, in tab order; validityTab indexes into this
     * array.
     */
    private String[] getWizTitle() {
        return new String[] {
                ResManager.loadKDString("来源", "EtlTaskFormPlugin_14", "epm-epbs-formplugin"),
                ResManager.loadKDString("目标", "EtlTaskFormPlugin_15", "epm-epbs-formplugin"),
                ResManager.loadKDString("清洗加工", "EtlTaskFormPlugin_16", "epm-epbs-formplugin"),
                ResManager.loadKDString("启动方案", "EtlTaskFormPlugin_17", "epm-epbs-formplugin") };
    }



    /**
     * Cell clicks on the three registered grids are received but no action is taken.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        //单元格单击事件
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * 获取型号ID
     */
    public long getModelId() {
        // The form entity may have no "model" property; 0 is returned when the property is absent
        // or its value is null.
        boolean exist = getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey("model");
        DynamicObject model = exist ? (DynamicObject) getView().getModel().getValue("model") : null;
        if (model == null) {
            return 0l;
        }
        return model.getLong("id");
    }
    /**
     * 获取应用ID
     */
    public String getBizAppId() {
        // The app id comes from the form's show parameter and is used when writing the log.
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 写入日志
     */
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        // Logs the operation against this form's entity name, the app id and the model id from
        // getModelId.
        OperationLogUtil.writeLog(getBizAppId(), this.getModel().getDataEntityType().getName(), opName, opDescriotion, getModelId());
    }


}
