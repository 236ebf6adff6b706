/*
 * Drives the data model list page. It fills the preset column, decides what a click on a row
 * number opens, guards and confirms deletes, and maps toolbar operations to dialogs. Each time the
 * list loads a page, a custom data provider looks up which of the page's data models belong to a
 * main model and stores that mapping as JSON in the page cache. The number hyperlink handler reads
 * this cache to choose between a preset entity form, the main model form and the resource editor.
 * Operations that open child forms name a callback id, and closedCallBack uses that id to act on
 * what the child form returns.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.ImportMetaToIscxResourceHelper;
import kd.epm.epdm.common.enums.CataLogPresetEnum;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.enums.ResourceTypeGroupEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.common.util.CatalogUtil;

public class DataModelListPlugin extends AbstractBaseListPlugin {

    /**
     * Only the "ispreset" column gets a computed value. It is true only when the row's catalog
     * number equals the EPM_BUSINESS preset catalog and its primary key resolves to a
     * DataModelPresetEnum. Rows in any other catalog show false even if their id matches a preset.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject dyObject = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        if ("ispreset".equals(column.getFieldKey())) {
            String catalogNumber = dyObject.getDynamicObject("catalog").getString("number");
            if (CataLogPresetEnum.EPM_BUSINESS.getNumber().equals(catalogNumber)) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) dyObject.getPkValue());
                e.setFormatValue(dataModelPresetEnum != null);
            } else {
                e.setFormatValue(false);
            }
        }

    }

    /**
     * Page cache key under which getData stores the JSON object of data model id to main model id
     * for the rows last loaded.
     */
    private static final String MODEL_MAPPING_CACHE = "dataModelToMain";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The default provider is wrapped so each page fetch also refreshes the mapping cache that
        // billListHyperLinkClick reads later.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dys = super.getData(start, limit);
                // cache data model id -> main model id for hyperlink navigation
                if(dys != null){
                    // Only the ids of the rows on the requested page (start, limit) are looked up,
                    // so the cache never covers more than the current page.
                    List<Long> ids = new ArrayList<>(dys.size());
                    for(DynamicObject dy : dys){
                        ids.add(dy.getLong("id"));
                    }
                    QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(),"in",ids);
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.datamodel + "," + EpdmDmPresetEnum.mainmodel, new QFilter[]{filter});
                    Map<Long,Long> dataModelToMain = new HashMap<>(dys.size());
                    for(DynamicObject dy : dynamicObjects){
                        // Data models with no preset record get no entry, and a later click on
                        // them falls back to the resource editor.
                        dataModelToMain.put(dy.getLong(EpdmDmPresetEnum.datamodel.s()), dy.getLong(EpdmDmPresetEnum.mainmodel.s()));
                    }
                    // Each fetch overwrites the previous value, so after paging the cache holds
                    // only the newest page's mapping.
                    DataModelListPlugin.this.getPageCache().put(MODEL_MAPPING_CACHE, JSON.toJSONString(dataModelToMain));
                } else {
                    // Storing an empty JSON object when no data came back keeps the click handler
                    // on its editor fallback instead of reading a stale mapping.
                    DataModelListPlugin.this.getPageCache().put(MODEL_MAPPING_CACHE, "{}");
                }
                return dys;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink navigation is always cancelled; this method opens every target
        // itself, and only for the "number" column.
        args.setCancel(true);
        if ("number".equals(args.getFieldName())) {
            Long id = (Long) getFocusRowPkId();
            DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(id);
            // A preset with its own entity opens that entity in a main tab. The page id joins the
            // entity with this list's page id, so it differs from one list view to another.
            if ( dataModelPresetEnum != null && dataModelPresetEnum.getEntity() != null) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("source_app", "epm");
                params.put("datamodel", id);
                FormOpener.showForm(this, dataModelPresetEnum.getEntity(), "", params, "", ShowType.MainNewTabPage, dataModelPresetEnum.getEntity() + getView().getPageId());
            } else {
                String json = getPageCache().get(MODEL_MAPPING_CACHE);
                // If the cache is absent or does not look like a JSON object, the row is opened in
                // the generic resource editor, not in copy mode.
                if ( StringUtils.isEmpty(json) ||  !json.startsWith("{") ||  !json.endsWith("}")){
                    openResourceEditor(id, this, false ,"refresh_list");
                } else {
                    JSONObject jObj = JSON.parseObject(json);
                    // If the cached map has an entry for the clicked id, for example data model
                    // 1001 mapped to 2002, the main model form opens for 2002 in read-only mode.
                    // Otherwise the resource editor opens.
                    if (jObj.isEmpty()||  !jObj.containsKey(id)){
                        openResourceEditor(id, this, false ,"refresh_list");
                    } else {
                        openMainModel((Long)(jObj.get(id)), this, false ,"refresh_list");
                    }
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("delete".equals(operateKey)) {
            // Deletion is cancelled as a whole if even one selected row is a preset model; the
            // loop stops at the first preset it finds.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            boolean hasPreset = false;
            for (Object pkid : primaryKeyValues){
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) pkid);
                if (dataModelPresetEnum != null) {
                    hasPreset = true;
                    break;
                }
            }
            if (hasPreset){
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("预置数据模型不允许删除。",
                        "DataModelListPlugin_1", "epm-epbs-formplugin", new Object[0]));
            }
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        FormOperate formOperate = (FormOperate)args.getSource();
        String operatename = formOperate.getOption().getVariableValue("operatename");
        // Stays null for operations that do not set it, such as select_type, frommetadata, reverse
        // and import, and is passed to writeLog as null in those cases.
        Object[] primaryKeyValues = null;

        Map<String, Object> params = new HashMap<>(16);
        params.put("source_app", "epm");

        if ("select_type".equals(operateKey)) {
            params.put("group", ResourceTypeGroupEnum.DataModel.value());
            FormOpener.showForm(this, "epdm_dm_type_select", "", params, "select_resource");
        } else if ("frommetadata".equals(operateKey)) {
            params.putAll(CatalogUtil.getCatalogParam());
            FormOpener.showForm(this, "iscx_import_meta2resource", null, params, "get_meta");
        }  else if ("copy_model".equals(operateKey)) {
            // getSelectedId throws a KDBizException unless exactly one row is selected, so copy,
            // topology and history all need a single selection.
            Long id = getSelectedId();
            primaryKeyValues = new Object[]{ id};
            if (id != null) {
                openResourceEditor(id, this, true ,"refresh_list");
            }
        } else if ("reverse".equals(operateKey)) {
            String catalogId = getCatalogId();
            if (StringUtils.isNotEmpty(catalogId)) {
                // The catalog parameter is added only when the page cache holds a non-empty
                // catalog id.
                params.put("catalog", IDUtils.toLong(catalogId));
            }
            FormOpener.showForm(this, "epdm_dm_reverse", null, params, "refresh_list");
        }  else if ("topology".equals(operateKey)) {
            // Assigning to a primitive long unboxes the returned Long.
            long id = getSelectedId();
            primaryKeyValues = new Object[]{ id};
            showTopologyView(id);
        } else if ("show_history".equals(operateKey)) {
            Long selectedId = getSelectedId();
            primaryKeyValues = new Object[]{ selectedId};
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("isc_res_history");
            param.setFormId("bos_list");
            // The history list is filtered to records whose resid equals the selected resource id.
            QFilter qFilter = new QFilter("resid", "=", selectedId);
            param.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setHasRight(true);
            getView().showForm(param);
        } else if ("import".equals(operateKey)) {
            openImportForm(this, getView());
        } else if ("export".equals(operateKey) || "export_batch".equals(operateKey)) {

            primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        }  else if ("delete".equals(operateKey)) {
            // Here the operation only asks for confirmation with the selection count. The actual
            // delete runs in confirmCallBack when the user answers Yes.
            primaryKeyValues = getSelectedRows().getPrimaryKeyValues();

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                    "DataModelListPlugin_2", "epm-epbs-formplugin", new Object[0]), primaryKeyValues.length),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        }

        // Every operation that reaches this point is logged under "epdm_dm" with its key, the
        // "operatename" option variable and any primary keys collected above.
        writeLog("epdm_dm", new OpCodeInfo(formOperate.getOperateKey(),operatename), primaryKeyValues);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The selection is read again at confirmation time, so the rows deleted are the
                // ones selected when the user answers.
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                OperateOption option = OperateOption.create();
                // The delete runs on "iscx_resource" with the "ishasright" option variable set to
                // "true".
                option.setVariableValue("ishasright",String.valueOf(true));
                OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "iscx_resource",
                        primaryKeyValues, option);
                ListView listView = (ListView) this.getView();
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "DataModelListPlugin_3", "epm-epbs-formplugin", new Object[0]));
                    listView.clearSelection();
                    listView.refresh();
                } else {
                    // On partial failure the per-row result is shown. The list is cleared and
                    // refreshed only if at least one row was deleted, so rows that are gone no
                    // longer show.
                    listView.showOperationResult(operationResult);
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (!successPkIds.isEmpty()) {
                        listView.clearSelection();
                        listView.refresh();
                    }
                }
            }
        }
    }

    /**
     * Opens the shared import dialog for "iscx_resource" as a modal add-new form. Its close
     * callback id is "importschema", and its caption includes the resource entity's display name.
     */
    public static void openImportForm(IFormPlugin form, IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("isc_dts_imp");
        showParameter.setCustomParam("entity", "iscx_resource");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("iscx_resource");
        showParameter.setCaption(
                String.format(ResManager.loadKDString("导入 - %s",
                        "DataModelListPlugin_4", "epm-epbs-formplugin", new Object[0]), dataEntityType.getDisplayName()));
        view.showForm(showParameter);
    }

    /**
     * Returns the primary key of the single selected row, throwing a localized KDBizException for
     * an empty selection or for more than one row.
     */
    private Long getSelectedId() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。",
                    "DataModelListPlugin_5", "epm-epbs-formplugin", new Object[0]));
        } else if (selectedRows.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只能选择一行数据。",
                    "DataModelListPlugin_6", "epm-epbs-formplugin", new Object[0]));
        }
        return (Long) selectedRows.get(0).getPrimaryKeyValue();
    }


    private void showTopologyView(long id) {
        // Ids of zero or less open nothing. Otherwise the resource's type number and id are passed
        // to the topology view.
        if ( id > 0){
            DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            String type = res.getDynamicObject("type").getString("number");
            Map<String,Object> params = new HashMap<>(16);
            params.put("type", type);
            params.put("id", id);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("iscx_topology_view");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id joins the form id, this list's page id and the resource id, so each
            // resource gets a separate page id.
            formShowParameter.setPageId("iscx_topology_view" + this.getView().getPageId() + id);
            formShowParameter.setCustomParams(params);
            formShowParameter.setHasRight(true);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Loads only the type, dev_tenant and name fields of the "epdm_dm" record. It resolves the
     * type id to a ResourceTypeEnum and opens that type's edit form, passing is_copy so the same
     * editor can serve copy_model.
     */
    private static void openResourceEditor(long id, AbstractFormPlugin form, boolean isCopy, String callBack) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "epdm_dm", "type,dev_tenant,name");

        ResourceTypeEnum type = ResourceTypeEnum.get(res.getString("type.id"));

        Map<String, Object> params = new HashMap<>(16);
        params.put("id", id);
        params.put("is_copy", isCopy);
        params.put("source_app", "epm");

        params.putAll(CatalogUtil.getCatalogParam());

        FormOpener.showForm(form, type.getEditFormId(), null, params, callBack);
    }

    /**
     * Opens the main model table form for the given main model id, with enable_edit controlling
     * whether it can be edited. Callers in this class pass false.
     */
    private static void openMainModel(long id, AbstractFormPlugin form, boolean enableEdit, String callBack) {
        Map<String,Object> params = new HashMap<>(16);
        params.put("id",id);
        params.put("enable_edit", enableEdit);

        FormOpener.showForm(form, EpdmDatamodelTableEnum.getFormId(), null, params, callBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if ("select_resource".equals(e.getActionId())) {
            //选择模板
            String formId = D.s(returnData);
            if (formId != null) {
                Map<String, Object> params = new HashMap<>(16);
                // getCatalogId may return null, in which case "catalog" is put into the params
                // with a null value.
                params.put("catalog", getCatalogId());
                params.put("source_app", "epm");

                params.putAll(CatalogUtil.getCatalogParam());

                FormOpener.showForm(this, formId, null, params, "refresh_list");
            }
        } else if ("get_meta".equals(e.getActionId())) {
            //获取的元数据模型
            if (returnData instanceof Map) {
                // A Map returned by the metadata import dialog is handed to
                // ImportMetaToIscxResourceHelper, which is given "refresh_list" as its callback
                // id.
                ImportMetaToIscxResourceHelper.showImportModel((Map<String, Object>) returnData, this,
                        "refresh_list");
            }
        } else if ("refresh_list".equals(e.getActionId())) {
            //刷新列表
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                String msg = (String) data.get("msg");
                // A returned id above zero means a record was saved. The list refreshes, and the
                // save message appears only if the map has a "saveSuccess" key. With no positive
                // id, the list still refreshes when "msg" contains "success".
                if (D.l(data.get("id")) > 0){
                    getView().invokeOperation("refresh");
                    if (data.containsKey("saveSuccess"))
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                                "DataModelListPlugin_7", "epm-epbs-formplugin", new Object[0]));
                }
                else if (msg != null && msg.contains("success")) {
                    getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Reads the current catalog id from the view's page cache. Returns null if no catalog id has
     * been stored there.
     */
    protected String getCatalogId() {
        return this.getView().getPageCache().get("catalogId");
    }

}
