/*
 * Lists function-permission log records of entity "epbs_functionpermlog" for one model, and lets
 * the user refresh them, export them and open an older log form. The page cache key "modelid" is
 * the shared state: afterCreateNewData and propertyChanged write it, and doRefreshBillList,
 * itemClick and setFilter read it, each stopping or adding nothing while it is absent. List
 * queries restrict "modelid" to the current model together with the fixed RoleModelId. setFilter,
 * refreshBillList and the export also restrict "appnumber" to the current form's app id, and the
 * list is sorted newest "modifytime" first.
 */
package kd.epm.epbs.formplugin.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.ExportUtil;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class FunctionPermLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {
    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String FILTERCONTAINER = "filtercontainerap";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXPORT = "btn_export";
    private static final String MODEL = "model";
    private static final String MODELID = "modelid";
    private static final String APPNUMBER = "appnumber";
    /**
     * Extra model id that the list filters include alongside the current model. refreshBillList
     * leaves it out for model -1, and the export leaves it out for model 0.
     */
    private static Long RoleModelId = 17299999999L;

    public void initialize() {
        super.initialize();
        // The filter container is bound to the log entity, so its search fields come from it. A
        // search click goes to doRefreshBillList, and the bill list calls setFilter and
        // beforeCreateListColumns on this plugin.
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        filterContainer.getContext();
        filterContainer.setBillFormId("epbs_functionpermlog");
        filterContainer.addSearchClickListener(this::doRefreshBillList);
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // Visibility of "isunionperm" depends on isCMorRpt, so it uses whatever model id is
            // available when the columns are built. The values 11 and 0 are passed to setVisible
            // as given.
            if ("isunionperm".equals(listColumn.getListFieldKey())) {
                // 只有报表管理和合并报表显示体系功能
                listColumn.setVisible(isCMorRpt() ? 11 : 0);
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from custom parameter "KEY_MODEL_ID", read as a String. Without it,
        // the first "epbs_model" row of an unfiltered query is used. With no models at all,
        // nothing is cached or loaded, but showControl still runs.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId == null) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_model", "id", (QFilter[])null);
            if (!dynamicObjects.isEmpty()) {
                DynamicObject dynamicObject = dynamicObjects.get(0);
                modelId = dynamicObject.getString("id");
            }
        }
        // The id is cached first so that later handlers can read it. It is then shown in the
        // "model" field and used to load the list.
        if (modelId != null) {
            this.getPageCache().put("modelid", modelId);
            this.getModel().setValue("model", modelId);
            this.refreshBillList(Long.parseLong(modelId));
        }
        this.showControl();
    }

    // 是否是报表或是合并
    public boolean isCMorRpt() {
        // Returns true only for a positive model id whose app type from ModelUtil is RPT or CM.
        // Zero or negative ids give false without any lookup.
        long modelId = getModelId();
        if (modelId > 0) {
            AppTypeEnum appType = ModelUtil.getAppType(modelId);
            return AppTypeEnum.RPT == appType || AppTypeEnum.CM == appType;
        }
        return false;
    }

    public void showControl(){
        // "btn_queryold" is visible only for RPT or CM models, so the older log form can be opened
        // only from those.
        this.getView().setVisible(this.isCMorRpt(), new String[]{"btn_queryold"});
    }

    private void doRefreshBillList(SearchClickEvent evt) {
        // Builds one filter: modelid in (RoleModelId, cached model), ANDed with each quick-search
        // filter and each common filter from the container. It replaces the list's filters with
        // that single filter and reloads. Example: cached model 100 with one quick filter F gives
        // modelid in (RoleModelId, 100) AND F. With no cached model the search does nothing.
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();
        String modelId = this.getPageCache().get("modelid");
        if (modelId != null) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            List<Long> modelIds = new ArrayList();
            modelIds.add(RoleModelId);
            modelIds.add(Long.parseLong(modelId));
            QFilter qFilter = new QFilter("modelid", "in", modelIds);
            if (fastQFilters != null && fastQFilters.size() > 0) {
                for(QFilter fastFilter : fastQFilters) {
                    qFilter.and(fastFilter);
                }
            }
            if (commonFilters != null && commonFilters.size() > 0) {
                for(QFilter commonFilter : commonFilters) {
                    qFilter.and(commonFilter);
                }
            }
            // The selection is cleared before the reload so rows picked under the old filter are
            // not kept selected.
            billList.clearSelection();
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(qFilter);
            billList.refresh();
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeModel = e.getProperty().getName();
        if ("model".equals(changeModel)) {
            // The id is cached as text before showControl and the refresh. refreshBillList
            // receives getModelId directly, while the other handlers parse the cached text.
            this.getPageCache().put("modelid", this.getModelId()+"");
            // 重新显示控件
            showControl();
            this.refreshBillList(this.getModelId());
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_refresh":
                // Refresh needs a cached model; without one it returns silently.
                String modelId = this.getPageCache().get("modelid");
                if (modelId == null) {
                    return;
                }
                this.refreshBillList(Long.parseLong(modelId));
                break;
            case "btn_queryold":
                FormShowParameter formparam = new FormShowParameter();
                // 取配置
                formparam.setFormId(ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.CM.getAppNum(), new AppConfigPropBean("functionpermlog.formid", "bcm_functionperm_log")));
                formparam.setParentPageId(this.getView().getPageId());
                formparam.setHasRight(true);
                formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formparam.getCustomParams().put("model", getModelId());
                this.getView().showForm(formparam);
                break;
            case "btn_export":
                String modelId1 = this.getPageCache().get("modelid");
                // Export requires a cached model; otherwise an error notification is shown and
                // nothing is exported.
                if (modelId1 == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "FunctionPermLogListPlugin_1",
                            "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                // The model filter uses getModelId rather than the cached text. RoleModelId is
                // added only for a nonzero id. Example: id 100 gives modelid in (100,
                // RoleModelId), while id 0 gives modelid in (0).
                List<Long> modelIds = new ArrayList();
                modelIds.add(getModelId());
                if (getModelId() != 0) {
                    modelIds.add(RoleModelId);
                }
                QFilter filter = new QFilter("modelid", "in", modelIds);
                filter.and(APPNUMBER, "=", this.getView().getFormShowParameter().getAppId());
                BillList list = this.getControl("billlistap");
                // When rows are selected, only their primary keys are exported. When none are
                // selected, every record matching the model and app filter is exported.
                if (list.getSelectedRows().size() != 0) {
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    List<Object> ids = new ArrayList<>();
                    for (ListSelectedRow row : rows) {
                        ids.add(row.getPrimaryKeyValue());
                    }
                    filter.and("id", "in", ids);
                }
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_functionpermlog");
                // The select list is every property name of the entity joined by commas, so all
                // fields are loaded for the export.
                String selectsql = dataEntityType.getProperties().stream()
                        .map(e -> e.getName())
                        .collect(Collectors.joining(","));

                DynamicObject[] load = BusinessDataServiceHelper.load("epbs_functionpermlog", selectsql, filter.toArray());
                if (load.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("无可用数据导出。", "FunctionPermLogListPlugin_2",
                            "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                // The export returns a download URL, and a non-empty one is sent to the client as
                // a "download" action. Any exception is rethrown unchecked, so writeLog runs only
                // when the export did not throw.
                try {
                    String url = ExportUtil.export(load,
                            AppTypeEnum.EPBS.getAppId(),
                            "epbs_functionpermlog",
                            ResManager.loadKDString("体系功能权限日志", "FunctionPermLogListPlugin_3", "epm-epbs-formplugin", new Object[0]));
                    if (StringUtils.isNotEmpty(url)) {
                        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                        clientViewProxy.addAction("download", url);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                this.writeLog(OperationTypeEnum.EXPORT,
                        new MultiLangEnumBridge("体系功能权限日志导出成功。",
                                "FunctionPermLogListPlugin_4",
                                "epm-epbs-formplugin"));
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the model and app filters and newest-first ordering to the list's query event, but
        // only while a model is cached. Before a model is known, the list queries without them.
        String modelId = this.getPageCache().get("modelid");
        if (modelId != null) {
            List<Long> modelIds = new ArrayList();
            modelIds.add(RoleModelId);
            modelIds.add(Long.parseLong(modelId));
            QFilter modelFilter = new QFilter("modelid", "in", modelIds);
            QFilter appFilter = new QFilter(APPNUMBER, "=", this.getView().getFormShowParameter().getAppId());
            e.getQFilters().add(modelFilter);
            e.getQFilters().add(appFilter);
            e.setOrderBy("modifytime desc");
        }
    }

    private void refreshBillList(Long modelId) {
        // Replaces the list's filter parameter with a new one, then refreshes, clears the
        // selection and reloads the data. RoleModelId is left out only when modelId is -1, so -1
        // lists only rows with modelid -1. Example: 100 gives modelid in (RoleModelId, 100) AND
        // appnumber = the current app id.
        BillList billList = (BillList)this.getView().getControl("billlistap");
        FilterParameter filterParameter = new FilterParameter();
        List<Long> modelIds = new ArrayList();
        if (modelId != -1) {
            modelIds.add(RoleModelId);
        }
        modelIds.add(modelId);
        QFilter modelFilter = new QFilter("modelid", "in", modelIds);
        filterParameter.getQFilters().add(modelFilter);
        QFilter appFilter = new QFilter(APPNUMBER, "=", this.getView().getFormShowParameter().getAppId());
        filterParameter.getQFilters().add(modelFilter);
        filterParameter.getQFilters().add(appFilter);
        filterParameter.setOrderBy("modifytime desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs the inherited validateModelAdmin on the open arguments before the page is shown.
        validateModelAdmin(e);
    }
}
