/*
 * Pairs a category tree with a bill list, so that clicking a node limits the list to bills in that
 * category. The tree is built from the base-data entity that the bill's "category" field points
 * to. When the include-subcategories flag is not false, the list also shows bills in every
 * descendant category. Tree buttons add, edit or delete categories after a permission check: add
 * and edit open a modal form whose closing rebuilds the tree, while delete asks for confirmation,
 * removes the node with its whole subtree and moves those bills to the deleted node's parent. Each
 * rebuild stores the focused node id in the page cache, and getFocusNode reads it back when the
 * tree reports no focus.
 */
package kd.epm.epdm.formplugin.importscheme;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.common.util.LongUtil;

/**
 * 分类树 + 单据列表插件
 */
public class EPMDTreeBillListPlugin extends AbstractBaseListPlugin {
    private static final String SEARCH = "searchap";

    private static final String CATALOG_ADD = "catalog_add";

    private static final String CATALOG_MODIFY = "catalog_modify";

    private static final String CATALOG_DELETE = "catalog_delete";

    private static final String CATALOG_DELETE_BACK = "catalog_delete_back";

    private static final String CATEGORY = "category";

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String PARENT = "parent";

    private static final String CREATE_TIME = "createtime";


    /**
     * Page cache key that refresh writes and getFocusNode reads when the tree state has no focused
     * node.
     */
    public static final String FOCUS_NODE_ID  = "FocusNodeId";

    /**
     * Model field for the include-subcategories flag; changing it rebuilds the tree, and
     * queryAllSonOfFocusNode reads it to decide whether to expand the subtree.
     */
    private static final String IS_INCLUDE_SUB = "isincludesub";



    @Override
    public String getFormId(PreOpenFormEventArgs e) {
        // When the page opens as a list, the bill form id replaces the show parameter's form id,
        // so the id returned names the bill rather than the list view.
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        // 视图的名称和 列表的名称 不一致
        if (e.getFormShowParameter() instanceof ListShowParameter){
            formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The node-click listener and the filter listener below share this list control;
        // refreshing the list re-runs the filter, which reads whatever node now has focus.
        BillList billList = (BillList) this.getControl("billlistap");

        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        tv.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                billList.refresh();
                // 清除选中行
                billList.clearSelection();
            }
        });

        billList.addSetFilterListener(event -> {
            List<QFilter> qFilters = event.getQFilters();
            String nodeId = this.getFocusNode().item2;
            // With no focused node or the virtual root node, the filter "1 != 1" matches no row,
            // so the list stays empty until a real category is chosen.
            if (nodeId == null || "root".equals(nodeId)) {
                qFilters.add(new QFilter("1", "!=", 1));
                return;
            }
            String entityName = this.getTreeBaseEntityId();
            // For example, focused node 10 with children 11 and 12 and grandchild 13 gives {10,
            // 11, 12, 13}, or just {10} when the include-subcategories flag is false.
            Set<Long> ids = this.queryAllSonOfFocusNode(entityName, nodeId);
            qFilters.add(new QFilter(CATEGORY, "in", ids));
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl("treeviewap");
        Search search = this.getControl(SEARCH);
        // Enter in the search box only searches the tree's node text; the bill list changes only
        // when a node is then clicked.
        search.addEnterListener(event -> {
            new TreeSearchHelper(tree, event.getText()).search();
        });
        // 给树的新增，修改，删除添加单击事件
        this.addClickListeners(CATALOG_ADD, CATALOG_MODIFY, CATALOG_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once the page data exists; null keeps whatever focus the tree state
        // already holds.
        this.refresh(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        // Rebuilding the tree ends in nodeClick, which refreshes the list, so the filter is
        // recomputed with the new flag value.
        if(IS_INCLUDE_SUB.equals(property.getName())){
            this.refresh(null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Vector controls are handled. Each button first checks the current user's permission
        // item for the bill entity in this app and throws with the bill's display name when it is
        // denied, before any node is validated.
        Object source = evt.getSource();
        if (!(source instanceof Vector)) {
            return;
        }

        String key = ((Vector) source).getKey();
        // 应用id
        String appPkId = AppUtils.getAppPkId(this.getView());
        // 单据的元数据
        EntityType billEntityType = this.getBillEntityType();
        String entityNum = billEntityType.getName();
        LocaleString displayName = billEntityType.getDisplayName();

        if (CATALOG_ADD.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VGJB5WUSL");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“新增”权限，请联系管理员。", "EPMDTreeBillListPlugin_1", "epm-epbs-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            this.openCatalogPage(OperationStatus.ADDNEW);
        } else if (CATALOG_MODIFY.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VIG7M4KC1");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“修改”权限，请联系管理员。", "EPMDTreeBillListPlugin_2", "epm-epbs-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            // isRoot looks for a stored category whose number is "root", which is a different
            // thing from the virtual tree node whose id is "root".
            if(this.isRoot()){
                throw new KDBizException(ResManager.loadKDString("根节点不能编辑。", "EPMDTreeBillListPlugin_12", "epm-epbs-formplugin", new Object[0]));
            }
            this.openCatalogPage(OperationStatus.EDIT);
        } else if (CATALOG_DELETE.equals(key)) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId, entityNum, "4=9VJG=V=9S+");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“删除”权限，请联系管理员。", "EPMDTreeBillListPlugin_3", "epm-epbs-formplugin", new Object[0]), displayName.getLocaleValue()));
            }
            TreeView tv = (TreeView) this.getView().getControl("treeviewap");
            // The focused node's text goes into the confirmation message; a missing focus or the
            // virtual root id throws before any dialog opens.
            Object nodeName = Optional.ofNullable(tv.getTreeState().getFocusNode())
                    .filter(id -> !"root".equals(id.get("id")))
                    .map(map -> map.get("text"))
                    .orElseThrow(() -> {
                        return new KDBizException(ResManager.loadKDString("请选择具体分类节点。", "EPMDTreeBillListPlugin_4", "epm-epbs-formplugin", new Object[0]));
                    });
            if(this.isRoot()){
                throw new KDBizException(ResManager.loadKDString("根节点不能删除。", "EPMDTreeBillListPlugin_5", "epm-epbs-formplugin", new Object[0]));
            }
            // Nothing is deleted here; deletion runs only in confirmCallBack, matched by the
            // CATALOG_DELETE_BACK callback id.
            this.getView().showConfirm(String.format(ResManager.loadKDString("分类%1$s下的模板将会被移动到其直接上级分类上，是否继续删除？", "EPMDTreeBillListPlugin_6", "epm-epbs-formplugin", new Object[0]), nodeName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("catalog_delete_back", this));
        }
    }

    private boolean isRoot() {
        // Returns true only when the focused node's record exists and its number is "root"; if no
        // record is found, it returns false.
        String nodeId = this.getFocusNode().item2;
        String entityName = this.getTreeBaseEntityId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, NUMBER
        ,new QFilter[]{
                new QFilter("id","=",LongUtil.toLong(nodeId))
        });
        return dynamicObject !=null && "root".equals(dynamicObject.getString(NUMBER));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 如果新增，修改
        if ("refresh_back".equals(actionId)) {
            refresh(null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 选择确认对话框
        if (CATALOG_DELETE_BACK.equals(event.getCallBackId())) {
            // Only a Yes result runs the deletion; any other result leaves the data unchanged.
            if (MessageBoxResult.Yes == event.getResult()) {
                catalogDelete();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // The standard Refresh operation is replaced: the tree is rebuilt and the operation is
        // cancelled, so the list refresh comes from the tree's nodeClick instead.
        if(args.getSource() instanceof Refresh){
            this.refresh(null);
            args.setCancel(true);
        }
    }


    /**
     * 刷新 树
     */
    public void refresh(String focusNodeId) {
        // A null argument reuses the tree state's current focus id, so the same node stays
        // selected after a rebuild.
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");

        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }

        String baseEntityId = this.getTreeBaseEntityId();
        DynamicTreeContext context = new DynamicTreeContext(baseEntityId);
        // Nodes are made from id, number, name and parent, and ordering by creation time keeps
        // siblings in the order they were added. The root label is the category entity's display
        // name.
        context.setSelectFields(String.join(",", ID, NUMBER, NAME, PARENT));
        // 按创建时间排序，即新增顺序
        context.setOrderby(CREATE_TIME);
        // 焦点节点id
        context.setFocusTreeId(focusNodeId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
        context.setRootName(dataEntityType.getDisplayName().getLocaleValue());
        // After the build, nodeClick refreshes the bill list, and the focus id is cached so
        // getFocusNode still has it when the tree state reports no focus.
        AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        // 点击树上节点触发view端单据列表的刷新
        treeBuilder.nodeClick();

        // 将焦点节点设置缓存，新增，修改，删除的时候使用
        this.getPageCache().put(FOCUS_NODE_ID, tv.getTreeState().getFocusNodeId());
    }

    /**
     * 获取 分类的基础资料id
     * @return
     */
    private String getTreeBaseEntityId() {
        // 单据的元数据
        EntityType entityType = this.getBillEntityType();
        // Only a category property of base-data type gives the tree entity; if the property is
        // missing or of another type, a KDBizException is thrown.
        return Optional.ofNullable(entityType.getProperty(CATEGORY))
                .filter(BasedataProp.class::isInstance)
                .map(BasedataProp.class::cast)
                .map(BasedataProp::getBaseEntityId)
                .orElseThrow(() -> {
                    return new KDBizException(String.format(ResManager.loadKDString("右表单据需要存在标识为%1$s的基础资料分类树。", "EPMDTreeBillListPlugin_7", "epm-epbs-formplugin", new Object[0]), CATEGORY));
                });
    }

    private EntityType getBillEntityType() {
        BillList billList = (BillList)this.getControl("billlistap");
        // The bill entity comes from the list control, so the category entity always follows the
        // bill that the list displays.
        return billList.getEntityType();
    }

    /**
     * 分类新增或修改页面
     * @param status
     */
    private void openCatalogPage(OperationStatus status) {
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        // The virtual root id "root" becomes null; any other id is parsed as a Long.
        Long focusNodeId = Optional.ofNullable(tv.getTreeState().getFocusNodeId())
                .filter((nodeId) -> {
                    return !"root".equals(nodeId);
                }).map(Long::valueOf).orElseGet(() -> {
                    return null;
        });
        // A null or zero id shows a tip and opens nothing, so this method never adds a category
        // under the virtual root node.
        if ( focusNodeId==null || focusNodeId ==0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。", "EPMDTreeBillListPlugin_4", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        String entityName = this.getTreeBaseEntityId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(entityName);
        showParameter.setStatus(status);
        // The focused node is either the record being edited or, for a new record, the parent
        // passed as the "parent" custom parameter.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        // edit的时候传主键id,addnew的时候传父对象parent id
        if (status != OperationStatus.ADDNEW) {
            showParameter.setPkId(focusNodeId);
        } else {
            showParameter.setCustomParam(PARENT, focusNodeId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 删除节点按钮
     * 被删除分类下的单据都会移到其直接上级分类
     */
    private void catalogDelete() {
        String entityName = this.getTreeBaseEntityId();
        Tuple<String, String> focusNode = this.getFocusNode();
        String focusNodeId = focusNode.item2;
        // The focused record is loaded before deletion so that its number can still go into the
        // operation log afterwards.
        DynamicObject focusObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(LongUtil.toLong(focusNodeId)),
                MetadataServiceHelper.getDataEntityType(entityName));
        // 删除时始终包含所有子孙节点
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, String.join(",", "id", "parent"), new QFBuilder("1", "=", 1).toArray());
        // Maps each parent id to its children for every category row, so the whole subtree is
        // found in memory without one query per level.
        ListMultimap<Long, Long> multimap = ArrayListMultimap.create();
        for (DynamicObject dynamicObject : query) {
            multimap.put(dynamicObject.getLong(PARENT), dynamicObject.getLong("id"));
        }
        Set<Long> ids = new HashSet(16);
        // ids holds the focused node and all of its descendants, and the deletion below removes
        // them in a single call.
        this.findSonId(Long.valueOf(focusNodeId), multimap, ids);
        if (ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("id", "in", ids)});
        EntityType entityType = this.getBillEntityType();
        String billEntityName = entityType.getName();

        // Only the category field of the affected bills is loaded, and each bill is then pointed
        // at the deleted node's parent. For example, deleting node 10 (parent 5) with child 11
        // moves bills from both 10 and 11 to category 5.
        DynamicObject[] load = BusinessDataServiceHelper.load(billEntityName, CATEGORY, new QFBuilder(CATEGORY, "in", ids).toArray());
        long pId = LongUtil.toLong(focusNode.item1);
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set(CATEGORY, pId);
        }
        SaveServiceHelper.save(load);

        // 这里删除所有节点和其子节点 全部刷新一下
        String focusTreeId = null;
        // The tree is rebuilt so that the deleted nodes disappear; null means the tree state's
        // current focus id is used again.
        this.refresh(focusTreeId);
        // 操作日志 - 分类删除
        OperationLogUtil.writeLog(AppUtils.getAppPkId(this.getView()), entityName, new OperationTypeInfo("deletecategory"
                , new MultiLangEnumBridge("删除分类", "EPMDTreeBillListPlugin_9", "epm-epbs-formplugin")),
                OperationMsgUtil.getDeleteSucWithNumber(focusObject.getString(NUMBER)));
    }

    /**
     * 获取选中焦点树节点，即被操作节点
     * @return
     */
    private Tuple<String, String> getFocusNode() {
        // Returns (parent id, node id) as strings taken from the tree's focused node. If no node
        // has focus, it returns a null parent and the node id cached by the last refresh.
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.isEmpty()) {
            return new Tuple(null, this.getPageCache().get(FOCUS_NODE_ID));
        }
        return new Tuple((String) focusNode.get("parentid"), (String) focusNode.get("id"));
    }

    /**
     * 查询当前焦点节点及其所有子孙节点
     * @param entityName
     * @param focusNodeId
     * @return
     */
    private Set<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId) {

        // 为false时只过滤自身
        Boolean isIncludeSub = (Boolean)this.getModel().getValue(IS_INCLUDE_SUB);
        // Only an explicit FALSE limits the filter to the node itself; a null value is treated
        // like true, and the subtree is expanded.
        if(Boolean.FALSE.equals(isIncludeSub)){
            return Sets.newHashSet(LongUtil.toLong(focusNodeId));
        }



        Long focusNode = Long.valueOf(focusNodeId);
        QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
        // The "1 = 1" filter selects every category row, so all id/parent pairs are loaded at once
        // and the tree is then walked in memory.
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, String.join(",", "id", "parent"), qfBuilder.toArray());
        ListMultimap<Long, Long> multimap = ArrayListMultimap.create();
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            long parentId = dynamicObject.getLong(PARENT);
            multimap.put(parentId, id);
        }

        Set<Long> ids = new HashSet(16);
        this.findSonId(focusNode, multimap, ids);
        return ids;
    }

    /**
     * 查找自身及其所有子树的ID
     * @param focusNode
     * @param map
     * @param ids
     */
    private void findSonId(Long focusNode, ListMultimap<Long, Long> map, Set<Long> ids) {
        // Walks the tree depth first. Set.add returns false for a node already collected, so a
        // node reached twice, as in a parent cycle, is not expanded again and the recursion stops.
        if (!ids.add(focusNode)) {
            return;
        }
        List<Long> list = map.get(focusNode);
        for (Long aLong : list) {
            this.findSonId(aLong, map, ids);
        }

    }


}
