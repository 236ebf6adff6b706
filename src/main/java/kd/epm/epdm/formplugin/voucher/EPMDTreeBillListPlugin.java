/*
 * Drives a list page that pairs a category tree with a bill list. Clicking a tree node refreshes
 * the list, whose filter limits bills to the focused category or, when the include-subcategories
 * field allows, to that category and its descendants matched by long-number prefix. refresh
 * rebuilds the tree from category records whose long number is "root" or starts with "root.", and
 * stores the focused node id in the page cache so later lookups still work when the tree reports
 * no focus. Toolbar buttons add, edit or delete categories after a permission check. Add and edit
 * open the category form modally and rebuild the tree when it closes. Delete asks for
 * confirmation, removes the category subtree and moves its bills to the deleted node's parent.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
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
 * The bill entity shown in "billlistap" must have a basedata property named "category"; the tree
 * is built from that property's base entity, and every category lookup here depends on it.
 */
public class EPMDTreeBillListPlugin extends AbstractBaseListPlugin {

    private static final String SEARCH = "searchap";
    private static final String CATALOG_ADD = "catalog_add";
    private static final String CATALOG_MODIFY = "catalog_modify";
    private static final String CATALOG_DELETE = "catalog_delete";
    private static final String CATALOG_DELETE_BACK = "catalog_delete_back";

    private static final String REFRESH = "refresh";
    private static final String CATEGORY = "category";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String LONG_NUMBER = "longnumber";
    private static final String CREATE_TIME = "createtime";

    /**
     * Page-cache key for the focused node id. refresh writes it and getFocusNode reads it back
     * when the tree state has no focus node.
     */
    public static final String FOCUS_NODE_ID = "FocusNodeId";

    /**
     * Model field read by queryAllSonOfFocusNode; changing it also triggers a tree rebuild in
     * propertyChanged.
     */
    private static final String IS_INCLUDE_SUB = "isincludesub";

    @Override
    public void initialize() {
        super.initialize();

        BillList billList = super.getControl("billlistap");
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        tv.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Clears selected rows before the reload, so rows picked under the previous
                // category are not kept once the filter changes.
                billList.clearSelection();
                billList.refresh();
            }
        });

        billList.addSetFilterListener(event -> {
            List<QFilter> qFilters = event.getQFilters();
            String nodeId = this.getFocusNode().item2;
            // With no focus, or the synthetic tree root (id "root"), the list gets "1 != 1", a
            // condition no row meets, so it stays empty until a real category is chosen.
            if (nodeId == null || "root".equals(nodeId)){
                qFilters.add(new QFilter("1","!=",1));
            }else{
                String entityName = getTreeBaseEntityId();
                // Category ids are either the focused id alone or the focused subtree, depending
                // on the include-subcategories field.
                List<Long> ids = queryAllSonOfFocusNode(entityName, nodeId);
                qFilters.add(new QFilter(CATEGORY,"in",ids));
            }
        });
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView tree = (TreeView) this.getControl("treeviewap");
        Search search = (Search) super.getControl(SEARCH);
        search.addEnterListener(event -> {
            // Pressing Enter in the search box searches the tree nodes for the typed text.
            new TreeSearchHelper(tree, event.getText()).search();
        });

        // 为代码定义的按钮注册点击事件
        this.addClickListeners(CATALOG_ADD, CATALOG_MODIFY, CATALOG_DELETE);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Builds the tree once the page data exists; null tells refresh to keep whatever node the
        // tree state already has in focus.
        this.refresh(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        if (IS_INCLUDE_SUB.equals(property.getName())){
            // Rebuilds the tree around the current focus when include-subcategories is toggled.
            this.refresh(null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 获取触发点击事件的对象
        Object source = evt.getSource();
        // 如果是代码定义的按钮，则为Vector类型。
        if (!(source instanceof Vector)) {
            // Only buttons registered in code arrive as Vector, so clicks from any other source
            // are ignored here.
            return;
        }

        // The app id and bill entity name scope the permission checks below, and the display name
        // fills the denial messages.
        String appPkId = AppUtils.getAppPkId(this.getView());
        EntityType billEntityType = getBillEntityType();
        String entityNum = billEntityType.getName();
        LocaleString displayName = billEntityType.getDisplayName();

        String key = ((Vector) source).getKey();
        if (CATALOG_ADD.equals(key)) {
            // Checks a permission item for the current user on the bill entity in this app; a
            // denial throws, so the category form is never opened.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    appPkId,
                    entityNum,
                    "4=9VGJB5WUSL");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“新增”权限，请联系管理员。", "EPMDTreeBillListPlugin_1", "epm-epbs-formplugin", new Object[0]),displayName.getLocaleValue()));

            }
            this.openCatalogPage(OperationStatus.ADDNEW);

        } else if (CATALOG_MODIFY.equals(key)) {

            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId,
                    entityNum, "4=9VIG7M4KC1");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“修改”权限，请联系管理员。", "EPMDTreeBillListPlugin_2", "epm-epbs-formplugin", new Object[0]),displayName.getLocaleValue()));
            }

            this.openCatalogPage(OperationStatus.EDIT);

        } else if (CATALOG_DELETE.equals(key)) {

            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appPkId,
                    entityNum, "4=9VJG=V=9S+");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s分类”的“删除”权限，请联系管理员。", "EPMDTreeBillListPlugin_3", "epm-epbs-formplugin", new Object[0]),displayName.getLocaleValue()));
            }

            TreeView tv = (TreeView) this.getView().getControl("treeviewap");
            // Takes the focused node's text for the confirmation. It throws when nothing is
            // focused or the focus is the synthetic root whose id is "root".
            Object nodeName = Optional.ofNullable(tv.getTreeState().getFocusNode())
                    .filter(id -> !"root".equals(id.get("id")))
                    .map(map -> map.get("text"))
                    .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择具体分类节点。", "EPMDTreeBillListPlugin_4", "epm-epbs-formplugin", new Object[0])));

            //校验是否跟节点
            if (isRoot()){
                // isRoot also rejects a category record whose stored long number is exactly
                // "root", which differs from the synthetic tree root rejected above.
                throw new KDBizException(ResManager.loadKDString("根节点不能删除", "EPMDTreeBillListPlugin_10", "epm-epbs-formplugin", new Object[0]));
            }

            // The answer comes back through confirmCallBack under CATALOG_DELETE_BACK; nothing is
            // deleted until then.
            this.getView().showConfirm(String.format(ResManager.loadKDString("被删除模板分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？", "EPMDTreeBillListPlugin_11", "epm-epbs-formplugin", new Object[0]), nodeName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                            CATALOG_DELETE_BACK, this));

        }
    }

    /**
     * Looks up the long number of the focused category id. Returns true only when a record exists
     * and its long number is "root"; a missing record gives false.
     */
    private boolean isRoot() {
        String nodeId = this.getFocusNode().item2;
        String entityName = getTreeBaseEntityId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, LONG_NUMBER, new QFilter[]{
                new QFilter(ID, "=", LongUtil.toLong(nodeId)),
        });

        if (dynamicObject != null && "root".equals(dynamicObject.getString(LONG_NUMBER))){
            return true;
        } else  {
            return false;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        // "refresh_back" is the close callback that openCatalogPage attaches, so the tree is
        // rebuilt after the category form closes, whether it saved or not.
        if ("refresh_back".equals(actionId)) {
            this.refresh(null);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        if (CATALOG_DELETE_BACK.equals(event.getCallBackId())) {
            // Only a Yes result runs the deletion; any other answer leaves the data unchanged.
            if (MessageBoxResult.Yes == event.getResult()) {

                this.catalogDelete();
            }
        }
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        // Handles refresh by rebuilding the tree and cancels the item, so the default action for
        // that key does not also run.
        if (REFRESH.equals(evt.getOperationKey())) {
            this.refresh(null);
            evt.setCancel(true);
        }
    }

    /**
     * Rebuilds the tree. A null argument reuses the tree state's current focus id, and that id is
     * passed to the builder as the node to focus.
     */
    public void refresh(String focusNodeId) {
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        String baseEntityId = this.getTreeBaseEntityId();
        DynamicTreeContext context = new DynamicTreeContext(baseEntityId);
        context.setSelectFields(String.join(",", ID, NUMBER, NAME, "parent"));
        context.setOrderby(CREATE_TIME);
        context.setFocusTreeId(focusNodeId);
        // Keeps only the root record and its descendants: "root" and "root.01.02" match, but
        // "root2" does not, because the like pattern requires the separator after "root".
        context.setqFilters(new QFilter[]{
                new QFilter(LONG_NUMBER, "=", "root")
                        .or(LONG_NUMBER, "like", "root" + this.getLongNumberSplit() + "%")
        });

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
        // The tree's root label is the category entity's display name in the current locale.
        context.setRootName(dataEntityType.getDisplayName().getLocaleValue());

        AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        treeBuilder.nodeClick();
        // Caches the resulting focus id for getFocusNode's fallback.
        this.getPageCache().put(FOCUS_NODE_ID, tv.getTreeState().getFocusNodeId());
    }

    /**
     * Returns the base entity id of the bill's "category" property. It throws a business exception
     * if the property is absent or is not a basedata property.
     */
    private String getTreeBaseEntityId() {
        EntityType entityType = getBillEntityType();

        return Optional.ofNullable(entityType.getProperty(CATEGORY))
                .filter(BasedataProp.class::isInstance)
                .map(BasedataProp.class::cast)
                .map(BasedataProp::getBaseEntityId)
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("右表单据需要存在标识为%1$s的基础资料分类树。", "EPMDTreeBillListPlugin_7", "epm-epbs-formplugin", new Object[0]), CATEGORY)));
    }

    private EntityType getBillEntityType() {
        BillList billList = (BillList) this.getControl("billlistap");

        return billList.getEntityType();
    }

    private void openCatalogPage(OperationStatus status) {
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        // The synthetic root and a missing focus both become null, so categories can only be added
        // under, or edited as, a real node.
        Long focusNodeId = Optional.ofNullable(tv.getTreeState().getFocusNodeId())
                .filter(id -> !"root".equals(id))
                .map(Long::valueOf)
                // 根节点不允许创建子
                .orElseGet(() -> null);
        // A null or zero id shows a tip and returns without opening anything.
        if (null == focusNodeId || focusNodeId.longValue() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。", "EPMDTreeBillListPlugin_4", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        String entityName = this.getTreeBaseEntityId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(entityName);
        showParameter.setStatus(status);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        // The focused id is always sent as the "parent" custom parameter. In edit mode it also
        // becomes the primary key, so the focused category itself is opened.
        showParameter.setCustomParam("parent", focusNodeId);

        if (status != OperationStatus.ADDNEW) {
            showParameter.setPkId(focusNodeId);
        }

        this.getView().showForm(showParameter);

    }

    /**
     * Deletes the focused category subtree and reassigns its bills. If the category record no
     * longer exists, it returns without doing anything.
     */
    private void catalogDelete() {
        String entityName = getTreeBaseEntityId();
        Tuple<String, String> focusNode = getFocusNode();
        String focusNodeId = focusNode.item2;
        DynamicObject catalogObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(focusNodeId), MetadataServiceHelper.getDataEntityType(entityName));
        if (catalogObject == null){
            return;
        }
        String catalogLongNumber = catalogObject.getString(LONG_NUMBER);
        // Collects the category and its descendants. For long number "root.01" this matches
        // "root.01" and "root.01.03" but not "root.010".
        List<Long> ids = QueryServiceHelper.query(entityName, ID, new QFilter[]{
                new QFilter(LONG_NUMBER, "=", catalogLongNumber)
                        .or(LONG_NUMBER, "like", catalogLongNumber + getLongNumberSplit() + "%")
        }).stream().map(dynObj -> dynObj.getLong(ID)).collect(Collectors.toList());
        // The ids are gathered before the delete, so the bill query below can still find bills
        // that point at the removed categories.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(ID, "in", ids)});
        //修改下单据中的分类为上级
        EntityType entityType = getBillEntityType();
        String billEntityName = entityType.getName();
        DynamicObject[] billObjects = BusinessDataServiceHelper.load(billEntityName, CATEGORY, new QFBuilder(CATEGORY, "in",ids).toArray());
        // The new category is the parentid of the focused tree node, so every affected bill moves
        // to the deleted node's direct parent, even bills from deeper levels.
        long pId = LongUtil.toLong(focusNode.item1);
        for (DynamicObject dynamicObject : billObjects) {
            dynamicObject.set(CATEGORY, pId);
        }
        SaveServiceHelper.save(billObjects);
        //刷新树
        this.refresh(null);
        // Logs the deletion with the number of the top category that was removed.
        OperationLogUtil.writeLog(AppUtils.getAppPkId(this.getView()),entityName,
                new OperationTypeInfo("deletecategory",new MultiLangEnumBridge("删除分类", "EPMDTreeBillListPlugin_9","epm-epbs-formplugin")),
                OperationMsgUtil.getDeleteSucWithNumber(catalogObject.getString(NUMBER)));
    }

    /**
     * Returns (parentid, id) of the tree's focus node. When the tree has no focus, it returns
     * (null, cached focus id) from the page cache.
     */
    private Tuple<String, String> getFocusNode() {
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode != null && !focusNode.isEmpty()) {
            return new Tuple<>((String) focusNode.get("parentid"), (String) focusNode.get("id"));

        } else {
            return new Tuple<>(null, this.getPageCache().get(FOCUS_NODE_ID));

        }
    }

    /**
     * A FALSE flag returns just the focused id. Null or true expands to the whole subtree, because
     * only Boolean.FALSE short-circuits.
     */
    private List<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId){
        Boolean isIncludeSub = (Boolean) this.getModel().getValue(IS_INCLUDE_SUB);
        if (Boolean.FALSE.equals(isIncludeSub)) {
            return Lists.newArrayList(LongUtil.toLong(focusNodeId));
        }
        Long id = Long.valueOf(focusNodeId);
        // Fetches the focused record and its direct children. Each one's long number then becomes
        // an "equal or prefix" filter, so deeper descendants are reached through the prefixes.
        QFBuilder qfBuilder = new QFBuilder(ID, "=", id)
                .or("parent", "=", id);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName,
                String.join(",", LONG_NUMBER, "parent"),
                qfBuilder.toArray());
        List<QFilter> filters = query.stream().map(dynamicObject -> {
            String longNumber = dynamicObject.getString("longnumber");
            return new QFilter(LONG_NUMBER, "=", longNumber)
                    .or(LONG_NUMBER, "like", longNumber + getLongNumberSplit() + "%");
        }).collect(Collectors.toList());

        // Returns null when the focused id matches no record, because then no filter can be built.
        if (filters.isEmpty()) {
            return null;
        }
        // The first filter is removed and used as the base, and the remaining ones are OR-ed into
        // it. For focus "root.01" with child "root.01.02", the result matches both numbers and
        // anything below either one.
        QFilter firstQF = filters.remove(0);
        for (QFilter filter : filters) {
            firstQF.or(filter);
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, ID, new QFilter[]{firstQF});

        return dynamicObjects.stream()
                .map(dynObj -> dynObj.getLong(ID))
                .collect(Collectors.toList());
    }

    /**
     * Separator between long-number segments, used by every prefix filter in this class.
     */
    private String getLongNumberSplit() {
        return ".";
    }
}
