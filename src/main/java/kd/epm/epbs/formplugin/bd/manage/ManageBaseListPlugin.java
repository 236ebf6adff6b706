/*
 * Runs a list page made of a left tree of catalogs and datasets, a bill list, and a collapsible
 * filter grid. A click reads the focused node id, from the page cache first and then from the tree
 * state. It then looks up the node's "type" in the node's data map and either opens the catalog or
 * object form, asks for a delete confirmation under a callback id, searches the tree, or toggles
 * the filter panel. The bill list is filtered by the catalog ids that ManageTreeHelper returns for
 * the node, ANDed with a strategy filter. The filter grid's columns and conditions come from a
 * ModelEntryGrid kept as JSON in the page cache. Control keys, cache keys and callback ids are
 * shared as string constants.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ManageTreeHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 基础资料列表插件
 */
public class ManageBaseListPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener, LeftTreeSearch {
    // 按钮
    public final static String BTN_ADD_BASICDATA = "baritemaddsub"; // 新增

    public final static String BTN_COPY = "barcopy"; // 复制
    public final static String BTN_UPDATE = "barupdate"; // 更新
    public final static String BTN_SAVE = "baritemsave"; // 保存

    public final static String BTN_DELETE = "baritemdel"; // 删除
    public final static String BTN_IMPORT = "barimport"; // 导入
    public final static String BTN_EXPORT = "btn_export"; // 导出

    public final static String BTN_ENABLE = "btn_enable"; // 启用
    public final static String BTN_DISABLE = "btn_disable"; // 禁用
    public final static String BTN_REFRESH = "baritemrefresh"; // 刷新

    public final static String TOOLBARAP = "toolbarap";

    // 控件
    public final static String TREEVIEWAP = "treeviewap"; // 左树
    public final static String BILLLISTAP = "billlistap"; // 基础资料数据列表

    public final static String SEARCHAP = "searchap";

    /**
     * Read first by getCurrentNodeId; when this cache entry is blank, the tree's own focus node id
     * is used instead.
     */
    public final static String FOCUSNODEID = "focusnodeid"; //cache中当前选中的树节点id
    /**
     * Compared with the node id in showFormCatalog so that the root catalog cannot be opened for
     * editing.
     */
    public final static String HEADNODEID = "headnodeid"; //树的根节点id

    public final static String BTN_ADD_CATALOG = "btnaddcatalog"; // 左树 增加分类
    public final static String BTN_ADD = "btnadd"; // 左树 增加实体
    public final static String BTN_EDIT = "btnedit"; // 左树 编辑
    public final static String BTN_DEL = "btndel"; // 左树 删除

    public static final String CATALOG = "catalog"; // 基础资料分类
    public static final String DATASET = "dataset"; // 基础资料实体

    /**
     * Close-callback ids given to the modal catalog form and the new-tab object form, so that each
     * form's close can be told apart.
     */
    public static final String ADD_CATALOG_CLOSECALLBACK = "add_catalog_closecallback";
    public final static String ADD_OBJECT_CLOSECALLBACK = "add_object_closecallback";

    /**
     * Confirm-callback ids: the OK/Cancel answer to a delete prompt comes back to this plugin
     * under one of these keys.
     */
    public static final String DELETE_CATALOG = "delete_catalog";
    public static final String DELETE_OBJECT = "delete_object";

    //添加结构化表格字段 F7时用
    final static String ENTRYENTITY = "entryentity";

    public static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    public static final String CALLBACKID_DEL_BASICDATA_CONFIRM = "callbackid_del_basicdata_confirm";
    public final static String CALLBACKID_CHANGE_TREE_CONFIRM = "callbackid_change_tree_confirm";


    /**
     * Page cache key whose value is the ModelEntryGrid as JSON; getEntryGridModel strips its
     * "filters" entry before deserializing.
     */
    public final static String ENTRYGRIDMODEL = "entry_grid_model";
    public final static String FILTERRULE_CACHE = "filterrule_cache";

    public final static String PAGEROW_CACHE = "pagerow_cache";

    final static String ENTRYENTITY_CHANGE_CACHE = "entryentity_change_cache";
    final static String FORM_IMPORT_CLOSE = "form_import_close";

    public final static String CALLBACKID_COPYVAL = "callbackid_copyval";

    // 过滤
    public final static String FILTERFLEXPANELAP = "filterflexpanelap";
    public final static String LABELUP = "labelup";
    public final static String IMAGEAPUP = "imageapup";
    public final static String LABELDOWN = "labeldown";
    public final static String IMAGEAPDOWN = "imageapdown";
    public final static String BAR_UP = "barup";
    public final static String BAR_RESET = "barreset";
    public final static String BAR_SEARCHDATA = "barsearchdata";
    public final static String FILTERGRIDAP = "filtergridap";
    /**
     * Cached search filter string, passed with the filter rule cache to
     * ManageHelper.getFilterRule.
     */
    public final static String SEARCH_FILTER_CACHE = "search_filter_cache";

    public final static String BUTTONPANEL = "buttonpanel"; // 单据页签
    public final static String CUSTOM_ADD = "custom_add"; // 单据页签 新增
    public final static String CUSTOM_DEL = "custom_del"; // 单据页签 删除

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        createFilterGrid();
        super.beforeBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        String currentNodeId = this.getCurrentNodeId();

        if (currentNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。",
                    "ManageBaseListPlugin_1", "epm-epbs-formplugin", new Object[0]));
        } else {
            TreeNode currentNode = ManageTreeHelper.getSelectedNode(currentNodeId, this);
            // The tree node's data is cast to a string map; its "type" is compared with CATALOG or
            // DATASET, and "dataset_number" and "id" are read elsewhere.
            Map<String, String> dataMap = (Map<String, String>) currentNode.getData();
            String type = dataMap.get("type");

            if (!StringUtils.isEmpty(type)) {
                // The key is lowercased before matching, and all constants are lowercase, so keys
                // in any case reach the same branch.
                switch (c.getKey().toLowerCase()) {
                    case BTN_ADD_CATALOG:
                        // Catalogs may only be added under a node that is not a dataset; under a
                        // catalog node the new catalog gets that node as its parent.
                        if (DATASET.equals(type)) {
                            this.getView().showTipNotification(ResManager.loadKDString("基础资料实体下不可新增分类。",
                                    "ManageBaseListPlugin_2", "epm-epbs-formplugin", new Object[0]));
                            return;
                        }
                        this.showFormCatalog(currentNodeId, true);
                        break;
                    case BTN_ADD:
                        // A new object is opened with the focused node id as its catalog, so the
                        // node id must parse as a long.
                        this.showFormObject(currentNodeId, true, false, "");

                        break;
                    case BTN_EDIT:
                        // Edit picks the form by node type: catalogs open modally, and anything
                        // else opens the object form in a new tab with an empty caption.
                        if (CATALOG.equals(type)) {
                            this.showFormCatalog(currentNodeId, false);
                        } else {
                            this.showFormObject(currentNodeId, false, false, "");
                        }

                        break;
                    case BTN_DEL:
                        // The default catalog is recognised by dataset_number "root" and is never
                        // deletable.
                        if ("root".equals(dataMap.get("dataset_number"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("不能删除系统默认的分类。",
                                    "ManageBaseListPlugin_3", "epm-epbs-formplugin", new Object[0]));
                            return;
                        }
                        if (CATALOG.equals(type)) {
                            // The catalog record is loaded only to show its name in the confirm
                            // text; if the record is gone, the click is dropped silently.
                            DynamicObject copyFrom = QueryServiceHelper.queryOne("epbs_basedatacatalog",
                                    "id,number,name",
                                    new QFilter("id", "=", Long.parseLong(currentNodeId)).toArray());
                            if (copyFrom == null) {
                                return;
                            }
                            String copyFromName = copyFrom.getString("name");
                            this.getView().showConfirm(String.format(ResManager.loadKDString("确认要删除分类”%s”吗？",
                                            "ManageBaseListPlugin_4", "epm-epbs-formplugin", new Object[0]),
                                    copyFromName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                    DELETE_CATALOG, this));
                        } else {
                            // An object is deletable only when its "enable" field is not "1". An
                            // enabled object gets a tip, and a disabled one gets an OK/Cancel
                            // prompt under DELETE_OBJECT.
                            DynamicObject copyFrom = QueryServiceHelper.queryOne("epbs_basedataobject",
                                    "id,number,enable,name",
                                    new QFilter("id", "=", Long.parseLong(currentNodeId)).toArray());
                            if (copyFrom == null) {
                                return;
                            }
                            String copyFromName = copyFrom.getString("name");
                            if ("1".equals(copyFrom.getString("enable"))) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("实体”%s”已启用，不可删除。",
                                        "ManageBaseListPlugin_5", "epm-epbs-formplugin", new Object[0]),
                                        copyFromName));
                                return;
                            } else {
                                this.getView().showConfirm(ResManager.loadKDString("是否删除该实体，请确认。",
                                        "ManageBaseListPlugin_6", "epm-epbs-formplugin", new Object[0]),
                                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                                DELETE_OBJECT, this));
                            }

                        }
                        break;
                    case "searchbefore":
                    case "searchnext":
                        // Searches the cached left-tree root. The direction flag is true only for
                        // "searchnext", and it is checked against the unlowered key.
                        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEWAP);
                        TreeNode root = ManageTreeHelper.getCacheLefTreeRoot(this);
                        leftSearchNext(treeView, root, ("searchnext".equals(c.getKey()) ? true : false));
                        break;
                    // Both the up and down labels, icons and the up bar button route to the panel
                    // toggle.
                    case LABELUP:
                    case IMAGEAPUP:
                    case LABELDOWN:
                    case IMAGEAPDOWN:
                    case BAR_UP:
                        this.setFilterflexpanelapVisible(c.getKey());
                        break;
                    default:
                        break;
                }
            }
        }

    }



    /**
     * LABELUP, IMAGEAPUP and BAR_UP collapse the filter panel: they hide it with the up controls
     * and show the down controls. Any other key, such as LABELDOWN, expands it: the panel and up
     * controls are shown and the down controls hidden.
     */
    public void setFilterflexpanelapVisible(String key) {
        if (!LABELUP.equals(key) && !IMAGEAPUP.equals(key) && !BAR_UP.equals(key)) {
            this.getView().setVisible(false, new String[] {LABELDOWN, IMAGEAPDOWN});
            this.getView().setVisible(true, new String[]{FILTERFLEXPANELAP, LABELUP, IMAGEAPUP});
        } else {
            this.getView().setVisible(false, new String[]{FILTERFLEXPANELAP, LABELUP, IMAGEAPUP});
            this.getView().setVisible(true, new String[] {LABELDOWN, IMAGEAPDOWN});
        }
    }
    /**
     * 获取视图代理
     */
    public IClientViewProxy getClientViewProxy() {
        // Returns the client view proxy service of this view.
        return this.getView().getService(IClientViewProxy.class);
    }



    /**
     * 获取左树中当前选中节点
     */
    public String getCurrentNodeId() {
        // May return null when neither the cache nor the tree has a focused node; click treats
        // null as "no node selected".
        String currentNodeId = this.getPageCache().get(FOCUSNODEID);
        if (StringUtils.isBlank(currentNodeId)) {
            TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
            currentNodeId = treeView.getTreeState().getFocusNodeId();
        }
        return currentNodeId;
    }

    /**
     * 显示基础数据分类单据
     */
    public void showFormCatalog(String nodeId, boolean isAddNew) {
        // New catalogs get the node id as "parent" and 0L as the primary key passed to showForm.
        // Edits pass the node id itself as the key, unless it is the cached head node.
        Map<String, Object> params = new HashMap<>();
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CATALOG_CLOSECALLBACK);
        if (isAddNew) {
            // 选定的节点id插入到打开分类 父级分类字段
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            ManageHelper.showForm(this.getView(), "epbs_basedatacatalog", params, closeCallBack, 0L, ShowType.Modal,
                    "");
        } else {
            if (nodeId.equals(this.getPageCache().get(HEADNODEID))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。",
                        "ManageBaseListPlugin_7", "epm-epbs-formplugin", new Object[0]));
            } else {
                long id = Long.parseLong(nodeId);
                ManageHelper.showForm(this.getView(), "epbs_basedatacatalog", params, closeCallBack, id,
                        ShowType.Modal, "");
            }
        }

    }

    /**
     * 显示基础数据实体体单据
     */
    public void showFormObject(String nodeId, boolean isAddNew, boolean isCopy, String caption) {
        Map<String, Object> params = new HashMap<String, Object>();
        // isCopy is always sent. Adding passes the node id as "catalog" with key 0L, and editing
        // passes the node id as key along with the caption.
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_OBJECT_CLOSECALLBACK);
        params.put("isCopy", isCopy);

        if (isAddNew) {
            // 选定的节点id插入到打开本体单据 所属分类字段
            long id = Long.parseLong(nodeId);
            params.put("catalog", id);
            ManageHelper.showForm(this.getView(), "epbs_basedataobject", params, closeCallBack, 0L,
                    ShowType.MainNewTabPage, "");
        } else {
            long id = Long.parseLong(nodeId);
            ManageHelper.showForm(this.getView(), "epbs_basedataobject", params, closeCallBack, id,
                    ShowType.MainNewTabPage, caption);
        }
    }

    /**
     * 刷新列表
     */
    public void refreshBillList() {
        // The filter is rebuilt from the current node before every refresh, and the selection is
        // cleared so rows picked under another node are not kept.
        String nodeId = this.getCurrentNodeId();
        QFilter qFilter = this.getQFilter(nodeId);
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setFilter(qFilter);
        // Asks the list for its real row count before the refresh.
        billList.getRealCount();
        billList.setClearSelection(true); // 清除列表界面的选中行数据
        billList.refresh();
    }

    /**
     * 获取QFilter
     *
     * @param nodeId 树节点id
     */
    public QFilter getQFilter(String nodeId) {
        // Both a null node id and a node with no child ids fall back to catalog = -1. A node whose
        // child ids are, for example, 10 and 11 gives catalog in (10, 11). The strategy filter is
        // ANDed in every case.
        QFilter qFilter;
        QFBuilder strategyFilter = ManageHelper.getStrategyFilter();
        if (nodeId == null) {
            return new QFilter("catalog", "=", -1).and(strategyFilter.toFilter());
        } else {
            List<Long> childNodeIds = ManageTreeHelper.getNodeAllChildId(nodeId);
            if (!childNodeIds.isEmpty()) {
                qFilter = new QFilter("catalog", "in", childNodeIds);
            } else {
                qFilter = new QFilter("catalog", "=", -1);
            }
        }
        return qFilter.and(strategyFilter.toFilter());
    }

    /**
     * 获取临时表所选的行
     *
     * @param noSelectedMsg 提示信息
     */
    public DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        // Returns null, not an empty array, when no row is selected, so callers must check for
        // null. The tip is shown only when a non-empty message is given.
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() == 0) {
            if (kd.bos.util.StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        // Loads the full objects for the selected primary keys using the list's own entity type.
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
                billList.getEntityType());
    }


    /**
     * 自建单据下控制按钮是否显示
     */
    public void setVisibleBasicDataObject(String type) {
        // For the custom type, the current user's leftover epbs_basedata rows are deleted first,
        // and then add, save, delete, import and the entry grid are shown. Other types show only
        // save, import and the grid. Both cases hide enable, the bill list and copy, and disable
        // the tree's add-catalog and add buttons.
        if (BaseDataTypeEnum.CUSTOM.getCode().equals(type)) {
            this.deleteSurplus();
            this.getView().setVisible(true, new String[] {BTN_ADD_BASICDATA, BTN_SAVE, BTN_DELETE, BTN_IMPORT,
                    ENTRYENTITY});
            this.getView().setVisible(false, new String[] {BTN_ENABLE, BILLLISTAP, BTN_COPY});

        } else {
            this.getView().setVisible(true, new String[] {BTN_SAVE, BTN_IMPORT, ENTRYENTITY});
            this.getView().setVisible(false, new String[] {BTN_ADD_BASICDATA, BTN_DELETE, BTN_ENABLE, BILLLISTAP,
                    BTN_COPY});
        }
        this.getView().setEnable(false, new String[] {BTN_ADD_CATALOG, BTN_ADD});
    }

    /**
     * 清除基础数据管理数据
     */
    public void deleteSurplus() {
        // Rows of type "1" created by the current user are always selected. When a node is focused
        // and its data has an id, the condition (objectid = id or catalogid = id) is added as
        // well. Without a focused node, every such row of this user is deleted.
        QFBuilder qb = new QFBuilder("type", "=", "1")
                .add(new QFilter("creator", "=",
                        Long.parseLong(RequestContext.get().getUserId())));
        String nodeId = this.getCurrentNodeId();
        if (nodeId != null) {
            TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
            Map<String, String> dataMap = (Map<String, String>) node.getData();
            String id = dataMap.get("id");
            if (!StringUtils.isBlank(id)) {
                qb.add(new QFilter("objectid", "=", Long.parseLong(dataMap.get("id")))
                        .or(new QFilter("catalogid", "=", Long.parseLong(dataMap.get("id")))));
            }
        }
        DeleteServiceHelper.delete("epbs_basedata", qb.toArrays());
    }


    /**
     * 获取本体单据编辑态下 所对应的类型
     */
    public String getObjectType(String id) {
        // Returns an empty string when no object has this id; the id must parse as a long.
        String type = "";
        QFilter nqFilter = new QFilter("id", "=", Long.parseLong(id));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "epbs_basedataobject", "type", new QFilter[] {nqFilter});
        if (dynamicObject != null) {
            type = dynamicObject.getString("type");
        }
        return type;
    }

    /**
     * 获取左侧树中当前目录模型
     */
    public ModelEntryGrid getEntryGridModel() {
        // Starts from an empty model, so the result is never null. Any filters stored in the
        // cached JSON are dropped before deserializing.
        ModelEntryGrid entryGridModel = new ModelEntryGrid(); // 空对象
        String entryGridModelStr = this.getPageCache().get(ENTRYGRIDMODEL);
        if (StringUtils.isNotEmpty(entryGridModelStr)) {
            JSONObject jsonObject = JSONObject.parseObject(entryGridModelStr);
            jsonObject.remove("filters");
            entryGridModel = SerializationUtils.fromJsonString(jsonObject.toJSONString(),
                    ModelEntryGrid.class);
        }
        String entityName = entryGridModel.getEntityName();
        String number = entryGridModel.getNumber();
        String filterruleCache = this.getPageCache().get(FILTERRULE_CACHE);
        // Filter rules are applied only when the model names an entity, using the cached rule
        // string and the cached search filter string.
        if (StringUtils.isNotEmpty(entityName)) {
            this.getPageCache().put(FILTERRULE_CACHE, filterruleCache);
            String searchFilterStr = this.getPageCache().get(SEARCH_FILTER_CACHE);
            ManageHelper.getFilterRule(entryGridModel, filterruleCache, searchFilterStr, entityName, number);
        }
        return entryGridModel;
    }

    /**
     * 创建过滤控件
     */
    private void createFilterGrid() {
        // The grid is given columns only when the cached model names an entity; isAddedBtn is true
        // here, so setBtnStatus is not called.
        ModelEntryGrid modelEntryGrid = this.getEntryGridModel();
        if (modelEntryGrid != null) {
            String entityName = modelEntryGrid.getEntityName();
            if (StringUtils.isNotBlank(entityName)) {
                filterGridSetFieldColumns(FILTERGRIDAP, modelEntryGrid, true);
            }
        }
    }

    /**
     * Sets the filter grid's entity and columns from the model's entity metadata. When
     * selectFields is given as a comma-separated list, only columns whose fieldName is in that
     * list are kept.
     */
    public void filterGridSetFieldColumns(String controlKey, ModelEntryGrid modelEntryGrid, boolean isAddedBtn) {
        String entityName = modelEntryGrid.getEntityName();
        String selectFields = modelEntryGrid.getSelectFields();
        if (StringUtils.isNotBlank(entityName)) {

            FilterGrid filterGrid = this.getControl(controlKey);

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            filterGrid.setEntityNumber(entityType.getName());

            if (StringUtils.isNotBlank(selectFields)) {
                // The split is not trimmed: with "number,name" both columns are kept, but with
                // "number, name" the value " name" matches no fieldName.
                List<String> collect = Arrays.stream(selectFields.split(","))
                        .collect(Collectors.toList());
                GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
                List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);

                List<Map<String, Object>> newFilterColumns = filterColumns.stream().filter(c -> {
                    // Every column map must carry a fieldName, since toString is called on it.
                    return collect.contains(c.get("fieldName").toString());
                }).collect(Collectors.toList());
                filterGrid.setFilterColumns(newFilterColumns);
            } else {
                GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
                List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
                filterGrid.setFilterColumns(filterColumns);
            }

            // The button status is set only when the caller says the buttons have not been added.
            if (!isAddedBtn)
                filterGrid.setBtnStatus();
        }
    }


    public QFilter getFlexQfilter() {
        // Returns null when the model has no entity name or the grid gives no conditions.
        // Otherwise every filter is ANDed left to right; for example, filters a, b and c yield
        // a.and(b).and(c).
        QFilter qFilter = null;
        ModelEntryGrid modelEntryGrid = this.getEntryGridModel();
        if (modelEntryGrid != null) {
            String formId = modelEntryGrid.getEntityName();

            if (StringUtils.isNotBlank(formId)) {
                FilterGrid filterGrid = getControl(FILTERGRIDAP);
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                // Turns the grid's current condition into a FilterBuilder for the model's entity
                // through ManageHelper.
                FilterBuilder filterBuilder = ManageHelper.getFilterBuilder(formId, filterCondition);
                QFilter[] qFilters = filterBuilder.getQFilter() == null ? new QFilter[0]
                        : filterBuilder.getQFilter().toArray();
                if (qFilters.length > 0) {
                    for (int i = 0; i < qFilters.length; i++) {

                        QFilter filter = qFilters[i];
                        if (qFilter == null) {
                            qFilter = filter;
                        } else {
                            qFilter = qFilter.and(filter);
                        }
                    }
                }
            }
        }
        return qFilter;
    }

}
