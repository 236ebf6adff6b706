/*
 * Drives a list page of preset parameters that pairs a category tree with a bill list, a tab that
 * switches between per-model and model-independent parameters, and a model selector. initLeftTree
 * builds the tree from only those nodes that hold parameters visible under the current tab,
 * system-flag setting and app filter, and caches the tree's node ids in the page cache. setFilter
 * and the custom data provider both narrow the list to the focused node and its descendants, found
 * by longnumber prefix. Toolbar items open edit pages, delete or reset parameters after a
 * confirmation, compare stored values with cached ones, and export ksql scripts. Page-cache flags
 * set by operations decide whether system parameters are shown.
 */
package kd.epm.epbs.formplugin.param;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;
import kd.epm.epbs.business.multilingual.MultilingualRecordService;
import kd.epm.epbs.business.paramsetting.KsqlExportUtil;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered as tree, tab and list-data-provider listener in initialize, so node clicks, tab
 * switches and list loads all route back into this class.
 */
public class ParamListFormPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, TabSelectListener, CreateListDataProviderListener {

    private static final Log LOG = LogFactory.getLog(ParamListFormPlugin.class);

    // 界面标识（控件标识）
    private static final String TREEVIEWAP = "treeviewap";
    private static final String MODEL = "model";
    private static final String BILLLIST_KEY = "billlistap";
    private static final String EPBS_PARAMSET_TREE = "epbs_paramsettree";

    /**
     * Entity of the preset parameters; rows carry number, type, default value, flags, the nodeids
     * multi-reference to tree nodes and an entryentity of per-model values.
     */
    private static final String EPBS_PRESET_PARAM = "epbs_preset_param";
    /**
     * Physical table of the preset parameter entity, used only in the raw UPDATE written into
     * exported ksql.
     */
    private static final String T_EPBS_PRESET_PARAM = "t_epbs_preset_param";
    // 默认隐藏的列
    private static final List<String> DEFAULT_HIDDEN_COLUMN = Arrays.asList("isshow", "type", "defaultparams",
            "issys","isolate","formtype", "isenable");
    /**
     * Ids of every node in the last tree built by initLeftTree; getNodeIds falls back to the JSON
     * copy in the page cache when this field is null.
     */
    private List<String> nodeIds;

    /**
     * Without these listener registrations treeNodeClick, tabSelected and createListDataProvider
     * would never be called for this page.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 获取到树形控件
        TreeView treeview = this.getView().getControl(TREEVIEWAP);
        // 增加树节点监听事件
        treeview.addTreeNodeClickListener(this);

        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
        BillList billList = (BillList) this.getControl(BILLLIST_KEY);
        billList.addCreateListDataProviderListener(this);
    }

    /**
     * Only delegates to the base class; no listeners are added here.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 在数据绑定前设置列表字段的可见性，隐藏默认隐藏的字段。
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = (BillList) this.getControl(BILLLIST_KEY);
        List<Map<String, Object>> listFields = billList.getListFieldsControlColumns();
        for (Map<String, Object> listField : listFields) {
            // 隐藏列表中默认隐藏的字段
            if (DEFAULT_HIDDEN_COLUMN.contains("" + listField.get("listFieldKey"))) {
                billList.getView().setVisible(false, "" + listField.get("listFieldKey"));
                // The column config and the view visibility are both updated so the two agree;
                // hidden columns get 11 and shown ones 63 in the "visible" entry.
                listField.put("visible", 11);
            } else {
                billList.getView().setVisible(true, "" + listField.get("listFieldKey"));
                listField.put("visible", 63);
            }
        }
    }

    /**
     * 监听CreateListDataProviderArgs事件 过滤数据
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each loaded page is post-processed: node references are
        // trimmed to the focused subtree and parameter values are converted for display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                // An empty page is returned as is, skipping the tree lookup and queries below.
                if (allRows.isEmpty()) {
                    return allRows;
                }

                // 树形控件
                TreeView tv = ParamListFormPlugin.this.getView().getControl(TREEVIEWAP);
                // 获取节点数据
                Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
                Collection<String> nodeIds;
                // An empty parentid marks the root node; no focus or a root focus means the whole
                // tree's node ids are used instead of a subtree.
                if (focusNode != null && !"".equals(focusNode.get("parentid"))) {
                    //选中子节点的时候,只过滤出当前节点及其子节点的数据
                    Long focusNodeId = Long.parseLong((String) focusNode.get("id"));

                    DynamicObject node = QueryServiceHelper.queryOne(EPBS_PARAMSET_TREE, "longnumber", new QFilter[]{new QFilter("id", "=", focusNodeId)});
                    // The pattern longnumber + "!%" matches descendants only: for focus "a!b" it
                    // finds "a!b!c" but not "a!b" itself, which is why the focused id is added on
                    // the next line.
                    DynamicObjectCollection nodeChilds = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id", new QFilter[]{new QFilter("longnumber", "like", node.getString("longnumber") + "!%")});
                    nodeIds = nodeChilds.stream().map(o -> o.getString("id")).collect(Collectors.toSet());
                    nodeIds.add(String.valueOf(focusNodeId));
                } else {
                    //选中根节点的时候,使用整棵树的节点
                    nodeIds = getNodeIds();
                }

                // True when the row type has an entryentity.params property; only then is there a
                // value column to convert.
                boolean isNoParam = allRows.getDynamicObjectType().getProperty("entryentity.params") != null;
                //过滤掉不在筛选节点内的数据
                for (DynamicObject row : allRows) {
                    DynamicObjectCollection nodeids = row.getDynamicObjectCollection("nodeids");
                    // Rows stay in the page; only their nodeids entries that point outside the
                    // chosen node set are removed. If the node set is empty every entry is
                    // removed.
                    nodeids.removeIf(o -> !nodeIds.contains(o.getString("fbasedataid_id")));
                    // 有参数值列时转换为显示值
                    if (isNoParam) {
                        row.set("entryentity.params", ParamSettingUtils.convertShowParam(row));
                    }
                }
                return allRows;
            }
        });
    }

    /**
     * Edit-type toolbar items are shown only in dev mode. The model must be set before
     * initLeftTree because the by-model app filter reads the current model's apps.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(ParamSettingUtils.isDevModel(),
                "bar_new", "bar_edit", "bar_more", "bar_delete", "bar_reset", "bar_check", "bar_allparam");
        //模型参数设置进来用户选择默认选上默认的模型
        getModel().setValue(MODEL, UserQuerySelectHelper.getRandomModelId(getModelF7Param()));
        // 初始化左边树
        initLeftTree();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opens the edit page for the clicked row's primary key in the current model; cancelling
        // stops the list's default hyperlink handling. The "openEdit" callback refreshes the list
        // on close.
        ParamSetEditPage.createEditPage((Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue(),
                        getModelId())
                .show(getView(), new CloseCallBack(this, "openEdit"));
        args.setCancel(true);
    }

    @Override
    public ModelF7ParamContext getModelF7Param() {
        // Model choices come from the form's show parameter, narrowed by setOnlyManager.
        ModelF7ParamContext ctx = ModelListHelper.createTempModelF7Ctx(getView().getFormShowParameter());
        ctx.setOnlyManager();
        return ctx;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // All three edit/add callbacks refresh the list on close, even when nothing is returned; a
        // success notice appears only when an EpbsOperationResult reports success.
        switch (actionId) {
            case "openEdit":
            case "openAddPage":
            case "openAddPage2":{
                if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof EpbsOperationResult) {
                    EpbsOperationResult res = (EpbsOperationResult) closedCallBackEvent.getReturnData();
                    if (res.isSuccess()) {
                        String msg;
                        // Only the plain add page gets the "saved" text; "openEdit" and
                        // "openAddPage2" both come from editing an existing row and get the
                        // "modified" text.
                        if (actionId.equals("openAddPage")) {
                            msg = ResManager.loadKDString("保存成功。", "ParamListFormPlugin_1", "epm-epbs-formplugin");
                        } else {
                            msg = ResManager.loadKDString("修改成功。", "ParamListFormPlugin_2", "epm-epbs-formplugin");
                        }
                        getView().showSuccessNotification(msg);
                    }
                }
                refreshBillList();
            }
            break;
            default:
                break;
        }
    }

    // 当前选中的节点
    private long getSelectedNodeId() {
        // Returns 0 when no node is focused or the root is focused, matching the root test used in
        // the data provider and setFilter.
        TreeView tv = getView().getControl(TREEVIEWAP);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode == null || "".equals(focusNode.get("parentid"))) {
            return 0L;
        }
        return Long.parseLong((String) focusNode.get("id"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 按钮标识
        String itemKey = evt.getItemKey();
        // Item keys with no case here, such as unknown buttons, fall through without action after
        // the base class has handled them.
        switch (itemKey) {
            case "bar_refresh": {
                // Refresh re-runs the tab-selection logic, which rebuilds the tree; on the
                // "nonemodel" tab this also resets the model to 0.
                Tab tab = getView().getControl("tabap");
                tabSelected(tab.getCurrentTab());
                break;
            }
            case "bar_new": {
                ParamSettingModel paramSettingModel = new ParamSettingModel();
                // A new parameter is pre-linked to the focused node, or to 0 when the root or
                // nothing is focused.
                paramSettingModel.setNodes(Collections.singletonList(getSelectedNodeId()));
                ParamSetEditPage.createEditPage(paramSettingModel, OperationStatus.ADDNEW)
                        .showDesign(getView(), new CloseCallBack(this, "openAddPage"));
                break;
            }
            // The row check happens before confirmation; the actual delete runs in confirmCallBack
            // under callback id "delete".
            case "bar_delete":
                if (((BillList) getControl(BILLLIST_KEY)).getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行记录。", "ParamListFormPlugin_3", "epm-epbs-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "ParamListFormPlugin_4", "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete", this));
                break;
            // Same check as delete, then a confirmation whose "reset" callback id leads to
            // reset().
            case "bar_reset":
                if (((BillList) getControl(BILLLIST_KEY)).getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行记录。", "ParamListFormPlugin_3", "epm-epbs-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否确认重置？", "ParamListFormPlugin_5", "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("reset", this));
                break;
            case "bar_edit": {
                BillList billList = (BillList) getControl(BILLLIST_KEY);
                if (billList.getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要编辑的行记录。", "ParamListFormPlugin_6", "epm-epbs-formplugin"));
                    return;
                }
                // Editing needs exactly one selected row, since the edit page takes a single
                // primary key.
                if (billList.getSelectedRows().size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("编辑只支持单选行记录。", "ParamListFormPlugin_7", "epm-epbs-formplugin"));
                    return;
                }
                ListSelectedRow listSelectedRow = billList.getSelectedRows().get(0);
                // Uses the "openAddPage2" callback, so closedCallBack shows the "modified" text
                // for this path.
                ParamSetEditPage.createEditPage((Long) listSelectedRow.getPrimaryKeyValue(), getModelId())
                        .showDesign(getView(), new CloseCallBack(this, "openAddPage2"));
            }
            break;
            case "bar_exportksql":
                exportKsql();
                break;
            case "bar_check":
                checkCache();
                break;
            case "bar_allparam":
                openAllParamPage();
                break;
        }
    }

    /**
     * One all-parameters tab per page: its page id is built from this page's id, so a second click
     * activates the open tab instead of opening another.
     */
    private void openAllParamPage() {
        String pageId = "showallparam" + getView().getPageId();
        IFormView allParamView = getView().getView(pageId);
        if (allParamView != null) {
            allParamView.activate();
            getView().sendFormAction(allParamView);
            return;
        }

        // Node ids come from the by-model app filter regardless of which tab is current, and are
        // passed to the opened list as the "nodeids" custom parameter.
        DynamicObjectCollection query = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id", appFilter("bymodel").toArray());
        List<Long> paramSetTreeIds = query.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId(EPBS_PRESET_PARAM);
        formShowParameter.setCustomParam("showallparam", "true");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("nodeids", paramSetTreeIds);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setPageId(pageId);
        formShowParameter.setCaption(ResManager.loadKDString("所有参数列表", "ParamListFormPlugin_8", "epm-epbs-formplugin"));
        getView().showForm(formShowParameter);
    }

    /**
     * Shows every selected parameter whose stored value differs from the value returned by
     * ParamSettingService for the current model, one line each.
     */
    private void checkCache() {
        BillList billList = (BillList) getControl(BILLLIST_KEY);
        if (billList.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要检查的行记录。", "ParamListFormPlugin_9", "epm-epbs-formplugin"));
            return;
        }
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dys = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(EPBS_PRESET_PARAM));
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        for (DynamicObject dy : dys) {
            String params = null;
            // Entry rows with model_id 0 hold the model-independent value.
            Optional<DynamicObject> first = dy.getDynamicObjectCollection("entryentity")
                    .stream().filter(e -> e.getLong("model_id") == 0L)
                    .findFirst();
            Optional<DynamicObject> s = dy.getDynamicObjectCollection("entryentity")
                    .stream().filter(e -> e.getLong("model_id") == getModelId())
                    .findFirst();
            // Expected value order: the current model's row when the parameter is isolated per
            // model and such a row exists, else the model-0 row, else the parameter's
            // defaultparams.
            if (dy.getBoolean("isolate") && s.isPresent()) {
                params = s.get().getString("params");
            } else if (first.isPresent()) {
                params = first.get().getString("params");
            } else {
                params = dy.getString("defaultparams");
            }
            Object cachev = ParamSettingService.queryParamSetting(getModelId(), dy.getString("number"));
            // The looked-up value is turned into a string by the parameter's data type so it can
            // be compared with the stored string.
            String cacheValue = ParamSettingUtils.convertParams2String(PsDataTypeEnum.getByIndex(dy.getInt("type")), cachev);
            if (!StringUtils.equals(cacheValue, params)) {
                sj.add(String.format(ResManager.loadKDString("%1$s数据库是[%2$s]， 缓存是[%3$s]。", "ParamListFormPlugin_10", "epm-epbs-formplugin"),
                        dy.getString("number"), params, cacheValue));
            }
        }

        // A StringJoiner with no added lines yields an empty string, so empty means every selected
        // parameter matched.
        if (StringUtils.isEmpty(sj.toString())) {
            getView().showSuccessNotification(ResManager.loadKDString("参数检查成功。", "ParamListFormPlugin_11", "epm-epbs-formplugin"));
        } else {
            getView().showTipNotification(sj.toString());
        }

    }

    // 删除操作
    private void delete() {
        // Outside dev mode only rows with issys 0 survive the query, so system parameters among
        // the selection are skipped rather than deleted.
        ListSelectedRowCollection rows = ((BillList) getControl(BILLLIST_KEY)).getSelectedRows();
        Object[] pkids = rows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", pkids);
        if (!ParamSettingUtils.isDevModel()) {
            qFilter = qFilter.and("issys", "=", "0");
        }
        //查询允许删除的参数
        DynamicObjectCollection dys = QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,number", qFilter.toArray());
        List<Long> ids = dys.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(EPBS_PRESET_PARAM, new QFilter("id", "in", ids).toArray());
        // Cached entries are dropped by the key prefix number + "|" for each deleted parameter.
        dys.forEach(dy -> GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(dy.getString("number") + "|"));
        // Any selected id missing from the query result is reported as a system parameter; e.g. 3
        // selected with 1 system leaves 2 ids and shows this tip plus the success notice.
        if (pkids.length != ids.size()) {
            getView().showTipNotification(ResManager.loadKDString("系统预置参数不允许删除。", "ParamListFormPlugin_12", "epm-epbs-formplugin"));
        }
        if (ids.size() > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ParamListFormPlugin_13", "epm-epbs-formplugin"));
            // The log records the current model only on the "bymodel" tab, otherwise 0.
            Long modelId = "bymodel".equals(((Tab) getView().getControl("tabap")).getCurrentTab()) ? getModelId() : 0L;
            OperationLogUtil.writeLog(getBizEntityNumber(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(dys.stream().map(e -> e.getString("number")).collect(Collectors.joining(","))), modelId);
        }
        refreshBillList();
    }

    // 重置
    private void reset() {
        // Restores the selected parameters: the model-0 values go back to defaultparams and the
        // current model's own values are deleted, all in one transaction.
        ListSelectedRowCollection rows = ((BillList) getControl(BILLLIST_KEY)).getSelectedRows();
        Object[] pkids = rows.getPrimaryKeyValues();
        long modelId = ((DynamicObject) getView().getModel().getValue(MODEL)).getLong("id");
        // One placeholder per selected id, e.g. 3 ids give "?,?,?"; itemClick checks for a
        // selected row before asking, so the IN list has at least one entry.
        String symbol = "?";
        StringJoiner sj = new StringJoiner(",");
        for (int i = 0; i < pkids.length; i++) {
            sj.add(symbol);
        }
        //还原参数，
        Date now=TimeServiceHelper.now();
        try (TXHandle tx = TX.required()) {
            try {
                List<String> numbers=new ArrayList<>(16);
                QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,number,defaultparams", new QFilter[]{new QFilter("id", "in", pkids)})
                        .forEach(row -> {
                            numbers.add(row.getString("number"));
                            // Only the model-0 row is rewritten; modifier is set to 0 and modify
                            // time to the time read once before the transaction.
                            DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), "update t_epbs_param_set set fparams=?,fmodifierid=0,fmodifytime=? where fid=? and fmodelid=0;",
                                    new Object[]{row.getString("defaultparams"), now, row.getLong("id")});
                        });
                // With model 0 there are no per-model rows to remove; otherwise the parameter
                // array is the ids followed by the model id, matching the placeholder order in the
                // SQL.
                if (modelId != 0) {
                    //删除当前模型下的参数设置
                    String sql = String.format("delete from t_epbs_param_set where fid in (%s) and fmodelid=?", sj);
                    DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, ArrayUtils.add(pkids, modelId));
                }
                // Cache keys for each reset parameter are invalidated by prefix number + "|"
                // before the transaction closes.
                numbers.forEach(number -> GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(number + "|"));
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback and rethrows, so neither the
                // updates nor the deletes are kept and no success notice is shown.
                tx.markRollback();
                throw ex;
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("重置成功。", "ParamListFormPlugin_14", "epm-epbs-formplugin"));
        refreshBillList();
    }

    // 导出ksql文件
    private void exportKsql() {
        // Builds one ksql file with the selected parameters and their form texts, then a second
        // download with the tree nodes they reference.
        BillList billList = (BillList) getControl(BILLLIST_KEY);
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ParamListFormPlugin_15", "epm-epbs-formplugin"));
            return;
        }
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        Set<Long> nodeIds = new HashSet<>(16);
        MultilingualRecordService multilingualRecordService = new MultilingualRecordService("0");
        MetadataKsqlBuilder psBuilder = new MetadataKsqlBuilder(EPBS_PRESET_PARAM);
        //需要的数据单独导，不随元数据导出
        psBuilder.addInterceptorHandler(handler -> {
            if (handler.getTableTree().getKey().equals("entryentity")) {
                handler.setWhere("1=0");
            }
        });
        for (DynamicObject dy : BusinessDataServiceHelper.load(EPBS_PRESET_PARAM, "id,number,formtype,form,nodeids", new QFilter("id", "in", ids).toArray())) {
            QFilter qf = new QFilter("id", "=", dy.getLong("id"));
            //生成参数的ksql
            sj.add(psBuilder.setFilter(qf.toArray()).genKsql());
            //参数读取节点的必须导出
            dy.getDynamicObjectCollection("nodeids")
                    .forEach(e -> nodeIds.add(e.getLong("fbasedataid_id")));
            //表单定义,生成多语言
            if (dy.getInt("formtype") == PsFormTypeEnum.COMMON.getIndex()) {
                String form = dy.getString("form");
                // Forms of 1000 characters or more get an extra UPDATE of FFORM; single quotes are
                // doubled so the value stays a valid SQL string literal.
                if (form.length() >= 1000) {
                    sj.add(String.format("UPDATE %s SET FFORM='%s' WHERE FID= %s;", T_EPBS_PRESET_PARAM, form.replace("'", "''"), dy.getLong("id")));
                }
                // 多语言
                for (ParamSetControl contr : PsControlFieldUtils.castJson2Form(form).getControls()) {
                    // Text keys are number + "_" + control number, with suffixes "_tips_content",
                    // "_tips_title" and "_items_" + item value for the extra texts.
                    String key = dy.getString("number") + "_" + contr.getNumberWithDefault();
                    if (contr.getName() != null) {
                        multilingualRecordService.addRecord(key, contr.getName());
                    }
                    if (!StringUtils.isEmpty(contr.getTips())) {
                        Tips tips = contr.createTips();
                        if (tips.getContent() != null) {
                            multilingualRecordService.addRecord(key + "_tips_content", tips.getContent());
                        }
                        if (tips.getTitle() != null) {
                            multilingualRecordService.addRecord(key + "_tips_title", tips.getTitle());
                        }
                    }
                    // Only multi-combo, combo and radio-group controls carry comboxItems; a
                    // missing entry is treated as an empty list.
                    if (contr.getType() == PsControlTypeEnum.MULCOMBO.getIndex()
                            || contr.getType() == PsControlTypeEnum.COMBO.getIndex()
                            || contr.getType() == PsControlTypeEnum.RADIOGROUP.getIndex()) {
                        ((List<Map>) contr.getStyles().getOrDefault("comboxItems", new ArrayList<>())).forEach(e -> multilingualRecordService.addRecord(key + "_items_" + (String) e.get("value"), LocaleString.fromMap((Map)e.get("title"))));
                    }
                    // The record service is saved and its script appended once per control, inside
                    // the control loop.
                    sj.add(multilingualRecordService.save().genKsql());
                }
            }
        }
        //下载ksql文件
        String fileName = KsqlExportUtil.genKsqlFileName(AppTypeEnum.EPBS.getAppNum(), EPBS_PRESET_PARAM);
        // The text is encoded as UTF-8 and stored in the temp file cache, and the returned URL is
        // offered as a download.
        getView().download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(sj.toString().getBytes(StandardCharsets.UTF_8)), 5000));

        //下载节点
        getView().download(new MetadataKsqlBuilder(EPBS_PARAMSET_TREE).setFilter(new QFilter("id", "in", nodeIds).toArray()).genKsqlDownloadUrl());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case MODEL: {
                ChangeData[] changeSet = e.getChangeSet();
                // Clearing the model is not allowed: the old value is put back between beginInit
                // and endInit, and the tree is rebuilt in either case.
                if (changeSet.length > 0 && changeSet[0].getNewValue() == null) {
                    LOG.warn("选中的值为空,{},{}", changeSet[0].getOldValue(), changeSet[0].getNewValue());
                    getModel().beginInit();
                    getModel().setValue(name, changeSet[0].getOldValue());
                    getModel().endInit();
                }
                initLeftTree();
                break;
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs the model-admin check from the base class before the form opens.
        validateModelAdmin(e);
    }

    /**
     * 按页签、模型和选中的树节点设置列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Tab tab = getView().getControl("tabap");
        // The "nonemodel" tab always filters with model 0; other tabs use the selected model.
        Long modelId = "nonemodel".equals(tab.getCurrentTab()) ? 0L : getModelId();
        // A left join on entries limited to the model, so parameters with no entry row for that
        // model are still listed.
        QFilter qFilter = QFilter.join("id", "entryentity.id", new QFilter("entryentity.model", "=", modelId), ORMHint.JoinHint.LEFT, true);
        qFilter.and("isenable", "=", "1");
        if ("bymodel".equals(tab.getCurrentTab())) {
            qFilter.and("isolate", "=", "1");
            // When this check matches, the always-false filter 1 = 2 makes the list empty and the
            // node filter below is skipped.
            if (IDUtils.equals("0L", modelId)) {
                e.getQFilters().add(new QFilter("1", "=", 2));
                return;
            }
            // Keeps rows that either have the model's own entry or have no entry at all from the
            // left join.
            qFilter.and(new QFilter("entryentity.model", "=", modelId).or("entryentity.model", "is null", null));

            // 按模型可用的应用过滤
            QFilter qf = new QFilter("appliedapp", "=", " ");
            ModelCacheHelper.getModel(modelId).getAppNums()
                    .forEach(appnum -> qf.or("appliedapp", "ftlike", String.format(",%s,", appnum)));
            qFilter.and(qf);
        }
        if ("nonemodel".equals(tab.getCurrentTab())) {
            qFilter.and("isolate", "=", "0");
        }
        if (!ParamSettingUtils.isDevModel()) {
            //非开发环境按页面缓存过滤系统参数
            filterIsSys(qFilter);
        }
        TreeView tv = getView().getControl(TREEVIEWAP);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        QFilter nodeQFilter;
        Set<Long> nodeIds = new HashSet<>(16);
        // Same root test as the data provider: a non-root focus limits to that node and its
        // descendants, otherwise every node of the allowed apps is used.
        if (focusNode != null && !"".equals(focusNode.get("parentid"))) {
            Long focusNodeId = Long.parseLong((String) focusNode.get("id"));
            nodeIds.add(focusNodeId);
            //单独选择节点,需要过滤选中节点和所有子节点
            DynamicObject node = QueryServiceHelper.queryOne(EPBS_PARAMSET_TREE, "longnumber", new QFilter[]{new QFilter("id", "=", focusNodeId)});
            // The prefix pattern finds descendants only; the focused node itself was added to
            // nodeIds just above.
            nodeQFilter = new QFilter("longnumber", "like", node.getString("longnumber") + "!%");
        } else {
            nodeQFilter = appFilter(tab.getCurrentTab());
        }
        DynamicObjectCollection query = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id",
                nodeQFilter.toArray());
        //根据节点聚合出所有参数id
        nodeIds.addAll(query.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // When no node is found no id restriction is added, so the list is then limited only by
        // the filters above.
        if (!nodeIds.isEmpty()) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EPBS_PRESET_PARAM, "id", new QFilter[]{new QFilter("nodeids.fbasedataid", "in", nodeIds)});
            List<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // Parameters are limited to those linked to any of the collected nodes.
            qFilter.and("id", "in", ids);
        }
        e.getQFilters().add(qFilter);
    }

    /**
     * Three states of the page-cache flag: absent shows only system parameters, "true" shows only
     * non-system ones, any other value adds no issys condition.
     */
    private void filterIsSys(QFilter qFilter) {
        if (getPageCache().get("showNotSysParam") == null) {
            qFilter.and("issys", "=", "1");
        }
        if (Boolean.TRUE.toString().equals(getPageCache().get("showNotSysParam"))) {
            qFilter.and("issys", "=", "0");
        }
    }

    // 当前模型的应用
    private Collection<String> getModelAppNum() {
        // Copied into a new list so getAppNums can add app numbers without changing the list held
        // by the model cache.
        return new ArrayList<>(ModelCacheHelper.getModel(getModelId()).getAppNums());
    }

    private Collection<String> getAppNums() {
        Collection<String> modelAppNums = this.getModelAppNum();
        if (modelAppNums != null) {
            // A model with BGMD also sees BGM and BGC nodes; one with BG or EB also sees BGC
            // nodes.
            if (modelAppNums.contains(AppTypeEnum.BGMD.getAppNum())) {
                modelAppNums.add(AppTypeEnum.BGM.getAppNum());
                modelAppNums.add(AppTypeEnum.BGC.getAppNum());
            } else if (modelAppNums.contains(AppTypeEnum.BG.getAppNum())
                    || modelAppNums.contains(AppTypeEnum.EB.getAppNum())) {
                modelAppNums.add(AppTypeEnum.BGC.getAppNum());
            }
        }
        return modelAppNums;
    }

    /**
     * 获取参数所在的节点，用于过滤树。全局tab参数不按隔离过滤
     */
    private Map<String, Set<String>> getUsefulTreeNumbers() {
        // Returns, per app number, the numbers of the used nodes and all their ancestors, so
        // initLeftTree can keep full paths down to each node that holds a parameter.
        Set<Long> nodeidSet = new HashSet<>(16);
        Tab tab = getView().getControl("tabap");
        // The always-true base filter lets the tab and system conditions be chained with and().
        QFilter qf = new QFilter("1", "=", 1);
        if ("bymodel".equals(tab.getCurrentTab())) {
            qf.and("isolate", "=", "1");
        } else if ("nonemodel".equals(tab.getCurrentTab())) {
            qf.and("isolate", "=", "0");
        }
        if (!ParamSettingUtils.isDevModel()) {
            //非开发环境按页面缓存过滤系统参数
            filterIsSys(qf);
        }
        // One row per parameter-node link, so a parameter linked to several nodes adds each of
        // them.
        DynamicObjectCollection params = QueryServiceHelper.query(EPBS_PRESET_PARAM, "id,nodeids.fbasedataid", qf.toArray(), "id");
        for (DynamicObject param : params) {
            nodeidSet.add(param.getLong("nodeids.fbasedataid"));
        }
        QFilter qFilter = new QFilter("id", "in", nodeidSet);
        qFilter.and(appFilter(tab.getCurrentTab()));
        DynamicObjectCollection objects = QueryServiceHelper.query(EPBS_PARAMSET_TREE, "id,longnumber,appnum", new QFilter[]{qFilter});
        Map<String, Set<String>> appNumberMap = new HashMap<>(16);
        for (DynamicObject node : objects) {
            String appnum = node.getString("appnum");
            Set<String> numberSet = appNumberMap.computeIfAbsent(appnum, e -> new HashSet<>(16));
            // Splitting the longnumber on "!" yields every number on the node's path, e.g. "a!b!c"
            // adds a, b and c.
            numberSet.addAll(Arrays.asList(node.getString("longnumber").split("!")));
        }
        return appNumberMap;
    }

    /**
     * 初始化树形控件
     */
    private void initLeftTree() {
        TreeView tv = getView().getControl(TREEVIEWAP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        // The root node is always included; each app then adds its nodes whose number is in that
        // app's set.
        QFilter qFilter = new QFilter("number", "=", "root");
        for (Map.Entry<String, Set<String>> entry : getUsefulTreeNumbers().entrySet()) {
            QFilter filter = new QFilter("appnum", "=", entry.getKey()).and("number", "in", entry.getValue());
            qFilter.or(filter);
        }
        DynamicTreeContext context = new DynamicTreeContext(EPBS_PARAMSET_TREE);
        context.setSelectFields("id,number,name,parent");
        context.setOrderby("dseq");
        context.setqFilters(qFilter.toArray());
        // The previous focus id is passed on so the rebuilt tree keeps the user's selection where
        // possible.
        context.setFocusTreeId(focusNodeId);
        AbstractTreeBuilder treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        TreeNode treeNode = treeBuilder.getRoot();
        nodeIds = new ArrayList<>(32);
        treeNode.iterate(100, node -> nodeIds.add(node.getId()));
        // The ids are cached as JSON before nodeClick, so any list reload it causes reads the new
        // tree's ids through getNodeIds.
        getView().getPageCache().put("nodeIds", JSONArray.toJSONString(nodeIds));
        treeBuilder.nodeClick();
    }

    /**
     * The "epbs" app is included except when the page was opened from the RPT app.
     */
    private QFilter appFilter(String currentTab) {
        // 需要过滤的应用
        List<String> appNums = new ArrayList<>(10);
        String appId = getView().getFormShowParameter().getAppId();
        if (!AppTypeEnum.RPT.getAppNum().equals(appId)) {
            appNums.add("epbs");
        }
        // On "bymodel" the current model's apps, with the extras from getAppNums, are added.
        if ("bymodel".equals(currentTab)) {
            // 模型可用的应用
            appNums.addAll(getAppNums());
            return new QFilter("appnum", "in", appNums);
        } else {
            // 无模型的情况
            Collection<String> appNumsCache = AppUtils.getAppNumsCache();
            // Outside "bymodel", an RPT page sees only RPT nodes; other pages see cached apps that
            // are also related to the page's app, with RPT removed.
            if (AppTypeEnum.RPT.getAppNum().equals(appId)) {
                appNums.add(AppTypeEnum.RPT.getAppNum());
            } else {
                appNums.addAll(CollectionUtils.intersection(appNumsCache,
                        AppTypeEnum.getApps(appId).stream()
                                .map(AppTypeEnum::getAppNum).collect(Collectors.toList())));
                appNums.remove(AppTypeEnum.RPT.getAppNum());
            }
            return new QFilter("appnum", "in", appNums);
        }
    }

    /**
     * Reads the field first, then the page cache; returns an empty list when neither has ids,
     * which makes the provider strip all node references.
     */
    private List<String> getNodeIds() {
        if (nodeIds == null) {
            String nodeIdsStr = getView().getPageCache().get("nodeIds");
            if (StringUtils.isNotEmpty(nodeIdsStr)) {
                nodeIds = JSONArray.parseArray(nodeIdsStr, String.class);
            }
        }
        if (nodeIds != null) {
            return nodeIds;
        }
        return new ArrayList<>(10);
    }

    /**
     * 树形控件的节点点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        refreshBillList();
    }

    /**
     * Selection is cleared before refresh so actions after the reload do not act on rows chosen
     * under the previous filter.
     */
    private void refreshBillList() {
        BillList billList = (BillList) getControl(BILLLIST_KEY);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Any failure while switching tabs is rethrown as a business exception carrying only the
        // message.
        try {
            String tabKey = tabSelectEvent.getTabKey();
            tabSelected(tabKey);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void tabSelected(String tabKey) {
        if ("bymodel".equals(tabKey)) {
            initLeftTree();
        } else if ("nonemodel".equals(tabKey)) {
            // The "nonemodel" tab forces the model to 0 before building the tree; other tab keys
            // change nothing.
            getModel().setValue(MODEL, 0L);
            initLeftTree();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Toggles the system-parameter flag between absent and "true", shows "bar_allparam" while
        // it is set, and rebuilds the tree because the set of used nodes depends on the flag.
        if ("epbs_showbackgroudparam".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (getView().getPageCache().get("showNotSysParam") == null) {
                getView().getPageCache().put("showNotSysParam", "true");
                getView().setVisible(true, "bar_allparam");
            } else {
                getView().getPageCache().put("showNotSysParam", null);
                getView().setVisible(false, "bar_allparam");
            }
            initLeftTree();
        }
        // Toggles the page-cache flag for "bar_check" and shows that item only while the flag is
        // set.
        if ("epbs_checkcache".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (getView().getPageCache().get("showBarCheck") == null) {
                getView().getPageCache().put("showBarCheck", "true");
                getView().setVisible(true, "bar_check");
            } else {
                getView().getPageCache().put("showBarCheck", null);
                getView().setVisible(false, "bar_check");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Delete and reset run only when the user answers Yes; other answers close the box without
        // action.
        if ("delete".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            delete();
        }
        if ("reset".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            reset();
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> config=new HashMap<>();
        // Sends the encoded "cstyles" entry as control metadata for "splitpanelap1" after each
        // data bind.
        config.put("cstyles","eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        getView().updateControlMetadata("splitpanelap1", config);
    }
}
