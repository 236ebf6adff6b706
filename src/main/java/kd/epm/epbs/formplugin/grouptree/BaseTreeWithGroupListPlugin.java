/*
 * Runs a list form with a group tree on the left and a tree-shaped entry grid on the right. The
 * left tree shows records of the entity named in the model field left_entity. Clicking a node
 * reloads the grid with right_entity records whose group field points at that node or, for
 * hierarchical groups, at any descendant. Toolbar items add or edit a right record in its own
 * form, or confirm and then delete it along with its longnumber descendants; the left_* buttons do
 * the same for groups. Dialog results come back through callback id strings, so opener and handler
 * keys must match, and the group field and query columns are cached per instance.
 */
package kd.epm.epbs.formplugin.grouptree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.tree.DynamicObjectTreeNode;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the listener for tree clicks, search input, grid cells and hyperlinks, in
 * registerListener and initialize.
 */
public class BaseTreeWithGroupListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener,SearchEnterListener, LeftTreeSearch, CellClickListener, HyperLinkClickListener {
    private static final String TREEVIEWAP = "treeviewap";
    private static final String RIGHT_ENTITY = "treeentryentity";
    private static final String SEARCH_LIST = "searchlist";
    /**
     * Id of the left tree's root node. getFilters treats a focused root as no group restriction,
     * and leftEdit and leftDelete refuse the same id.
     */
    private static final long LEFT_TREE_ROOT_ID = 0L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // searchap searches the left tree. searchlist gets the same listener, but search() does
        // nothing with its text.
        Search treeSearchUnit = (Search)this.getView().getControl("searchap");
        treeSearchUnit.addEnterListener(this);

        Search searchlist = (Search)this.getView().getControl(SEARCH_LIST);
        searchlist.addEnterListener(this);

        // Clicks on these keys are handled in click(): searchbefore and searchnext step through
        // left-tree matches, and the left_* keys manage groups.
        this.addClickListeners("searchbefore", "searchnext","left_new", "left_edit", "left_delete","listbefore", "listnext");

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(RIGHT_ENTITY);

        // The hyperlink listener lets a click in the number column open that record for editing.
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
    }




    @Override
    public void initialize() {
        super.initialize();

        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEWAP);

        // Every node click rebuilds the right grid through treeNodeClick.
        treeView.addTreeNodeClickListener(this);


    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label label = (Label)this.getControl("labelap");

        // The caption shows the left entity's localized display name. getLeftEntity throws if
        // left_entity is empty, so that model field must already be set when new data is created.
        label.setText(EntityMetadataCache.getDataEntityType(this.getLeftEntity()).getDisplayName().getLocaleValue());
        this.initLeftTree();
    }

    @Override
    public void search(SearchEnterEvent searchEvent) {
        Search source = (Search)searchEvent.getSource();
        String key = source.getKey();
        // Blank or whitespace-only input returns before any tree lookup.
        String text = searchEvent.getText().trim();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        // Only text from a box other than searchlist is searched against the left tree.
        if(!SEARCH_LIST.equals(key)){
            TreeView tv = (TreeView)this.getView().getControl(TREEVIEWAP);
            this.leftSearch(tv, text);
        }


    }




    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey){
            case "bar_refresh":
                this.initLeftTree();
                break;
            case "bar_new":
                // New right records open in a main tab in add mode. The group and parent custom
                // params carry the focused group id and the selected grid row id; either can be
                // null when nothing is focused or selected.
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                baseShowParameter.setFormId(this.getRightEntity());
                // 设置页面的权限
                baseShowParameter.setHasRight(true);
                // 设置单据的权限，指定单据的分录行权限，需要设置为已审批状态
                baseShowParameter.setBillStatus(BillOperationStatus.AUDIT);
                baseShowParameter.setCustomParam("group",this.getGroupId());
                baseShowParameter.setCustomParam("parent",this.getRightSelectId());

                // This close callback reaches closedCallBack, whose bar_new case does not reload
                // the grid.
                baseShowParameter.setCloseCallBack(
                        new CloseCallBack(this, "bar_new"));
                this.getView().showForm(baseShowParameter);
                break;
            case "bar_delete":
                Long deleteId = this.getRightSelectId();
                // Null means no grid row is selected, and an id of zero is rejected as well.
                if(deleteId==null || deleteId.longValue()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。","BaseTreeWithGroupListPlugin_1","epm-epbs-formplugin"));
                    return;
                }
                // The confirm dialog appears only when checkRoleUsePerm returns true for this id;
                // otherwise the item does nothing more here.
                if(DataRoleF7Helper.checkRoleUsePerm(deleteId,this.getView())){
                    this.getView().showConfirm(ResManager.loadKDString("是否确认删除选中行？","BaseTreeWithGroupListPlugin_2","epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("bar_delete", this));
                }
                break;
            case "bar_edit":

                Long editId = this.getRightSelectId();
                if(editId==null || editId.longValue()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要编辑的数据。","BaseTreeWithGroupListPlugin_3","epm-epbs-formplugin"));
                    return;
                }

                this.rightEdit(editId);

                break;
            case "bar_copy":
                break;
            case "bar_adminset":
                // Each permission item opens the AuthSetUtils F7 with its own AuthTypeEnum and
                // uses the item key as its close-callback id.
                AuthSetUtils.openF7(this.getView(), new CloseCallBack(this,itemKey), AuthTypeEnum.ADMIN);
                break;
            case "bar_dimset":
                AuthSetUtils.openF7(this.getView(), new CloseCallBack(this,itemKey), AuthTypeEnum.DIM);
                break;
            case "bar_bizset":
                AuthSetUtils.openF7(this.getView(), new CloseCallBack(this,itemKey), AuthTypeEnum.BIZ);
                break;
            case "bar_permclass":
                break;
        }
    }

    /**
     * Opens one right record in edit mode in a main tab. Both the bar_edit toolbar item and the
     * number hyperlink use it.
     */
    protected void rightEdit(Long editId) {
        BaseShowParameter editShowParameter = new BaseShowParameter();
        editShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        editShowParameter.setStatus(OperationStatus.EDIT);
        editShowParameter.setFormId(this.getRightEntity());
        // 设置页面的权限
        editShowParameter.setHasRight(true);
        // 设置单据的权限，指定单据的分录行权限，需要设置为已审批状态
        editShowParameter.setBillStatus(BillOperationStatus.AUDIT);
        editShowParameter.setPkId(editId);
        editShowParameter.setCloseCallBack(
                new CloseCallBack(this, "bar_edit"));
        this.getView().showForm(editShowParameter);
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Callback ids are the strings given to ConfirmCallBackListener in itemClick and
        // leftDelete.
        if ("bar_delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if(MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                String rightEntity = this.getRightEntity();
                // The selected row is read again at confirmation time instead of being captured
                // when the dialog opened, so the row selected now is the one deleted.
                Long deleteId = this.getRightSelectId();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(rightEntity, "longnumber", new QFilter[]{new QFilter("id", "=", deleteId)});
                // Descendants are matched by the longnumber prefix followed by '!'. Example:
                // longnumber 01!02 gives the pattern 01!02!%, which matches 01!02!05 and
                // 01!02!05!07 but not 01!020. The or on id adds the record itself.
                QFilter qFilter = new QFilter("longnumber", "like", dynamicObject.getString("longnumber") + "!%");
                qFilter.or(new QFilter("id","=",deleteId));

                DeleteServiceHelper.delete(rightEntity, new QFilter[]{qFilter});

                // Only the right grid is reloaded after this delete.
                this.initRightTree();
            }
        }else if("left_delete".equals(messageBoxClosedEvent.getCallBackId())){

            if(MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                String leftEntity = this.getLeftEntity();
                Long deleteId = this.getGroupId();
                QFilter qFilter;

                // Groups with a parent field are deleted together with their longnumber
                // descendants; flat groups are deleted by id alone.
                if (this.leftEntityIsTree()) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(leftEntity, "longnumber", new QFilter("id", "=", deleteId).toArray());
                    qFilter = (new QFilter("longnumber", "like", dynamicObject.getString("longnumber") + "!%")).or("id", "=", deleteId);
                } else {
                    qFilter = new QFilter("id", "=", deleteId);
                }

                DeleteServiceHelper.delete(leftEntity, new QFilter[]{qFilter});
                this.initLeftTree();
            }
        }


    }

    /**
     * Both entity numbers come from the model fields right_entity and left_entity. An empty value
     * raises KDBizException, so every path that loads data needs them set.
     */
    protected String getRightEntity() {
        String entity = (String) this.getModel().getValue("right_entity");
        if(StringUtils.isEmpty(entity)) {
            throw new KDBizException(ResManager.loadKDString("未设置右表实体","BaseTreeWithGroupListPlugin_8","epm-epbs-formplugin"));
        }
        return entity;
    }
    protected String getLeftEntity(){
        String entity = (String) this.getModel().getValue("left_entity");
        if(StringUtils.isEmpty(entity)) {
            throw new KDBizException(ResManager.loadKDString("未设置左树分组实体","BaseTreeWithGroupListPlugin_9","epm-epbs-formplugin"));
        }
        return entity;
    }

    /**
     * Cached name of the right-entity property that refers to the left entity. Once set, it is not
     * recomputed for this plugin instance.
     */
    private String GROUP_FIELD;
    /**
     * Scans the right entity's properties for the first BasedataProp whose base entity id equals
     * the left entity and takes its name. Example: a basedata property category pointing at the
     * left entity yields category.
     */
    private String getGroupField() {
        if(GROUP_FIELD==null) {
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(getRightEntity());
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    if (StringUtils.equals(getLeftEntity(), baseEntityId)) {
                        GROUP_FIELD = property.getName();
                        break;
                    }
                }
            }
        }
        // With no matching property, the fallback 'group' is used and cached like a found name.
        if(GROUP_FIELD==null){
            GROUP_FIELD = "group";
        }
        return GROUP_FIELD;
    }
    /**
     * Edits the focused group in a modal dialog. A null id means nothing is focused or the focus
     * is on the '#' node (see getGroupId), and id 0 is the root.
     */
    private void leftEdit() {
        Long editId = this.getGroupId();
        if(editId ==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要编辑的数据。","BaseTreeWithGroupListPlugin_3","epm-epbs-formplugin"));
            return;
        }
        if(editId==0){
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。","BaseTreeWithGroupListPlugin_4","epm-epbs-formplugin"));
            return;
        }
        BaseShowParameter editShowParameter = new BaseShowParameter();
        editShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        editShowParameter.setStatus(OperationStatus.EDIT);
        editShowParameter.setFormId(this.getLeftEntity());
        // 设置页面的权限
        editShowParameter.setHasRight(true);
        editShowParameter.setPkId(editId);

        editShowParameter.setCloseCallBack(
                new CloseCallBack(this, "left_edit"));
        this.getView().showForm(editShowParameter);
    }

    /**
     * Opens an empty modal form of the left entity without passing a parent. Its close callback
     * rebuilds the left tree.
     */
    private void leftNew() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setFormId(this.getLeftEntity());
        // 设置页面的权限
        baseShowParameter.setHasRight(true);
        baseShowParameter.setCloseCallBack(
                new CloseCallBack(this, "left_new"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Checks before asking: neither the focused group nor, for tree groups, any descendant may be
     * referenced by an epbs_dataperm_role record's group. The delete itself runs in
     * confirmCallBack under the id left_delete.
     */
    private void leftDelete() {
        Long deleteId = this.getGroupId();
        if(deleteId ==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。","BaseTreeWithGroupListPlugin_1","epm-epbs-formplugin"));
            return;
        }
        if(deleteId==0){
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。","BaseTreeWithGroupListPlugin_5","epm-epbs-formplugin"));
            return;
        }

        QFilter groupFilter = new QFilter("id", "=", deleteId);
        if (this.leftEntityIsTree()) {
            DynamicObject groupObject = QueryServiceHelper.queryOne(this.getLeftEntity(), "longnumber", groupFilter.toArray());
            groupFilter = (new QFilter("longnumber", "like", groupObject.getString("longnumber") + "!%")).or("id", "=", deleteId);
        }
        // Collects the ids of the group and its descendants so the role check covers the whole
        // subtree.
        List<Object> groupIds = QueryServiceHelper.query(this.getLeftEntity(), "id", groupFilter.toArray()).stream().map(o -> o.get("id")).collect(Collectors.toList());
        if(QueryServiceHelper.exists("epbs_dataperm_role", new QFilter("group","in",groupIds).toArray())){
            this.getView().showTipNotification(ResManager.loadKDString("该分组已绑定角色数据，不允许删除。","BaseTreeWithGroupListPlugin_6","epm-epbs-formplugin"));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("是否确认删除选中的数据？","BaseTreeWithGroupListPlugin_7","epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("left_delete", this));
    }



    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "searchbefore":
            case "searchnext":
                // The pressed key is passed along so leftSearchNext can tell the two buttons
                // apart.
                TreeView tv = (TreeView)this.getView().getControl(TREEVIEWAP);
                this.leftSearchNext(tv, key);
                break;
            case "left_edit":
                this.leftEdit();
                break;
            case "left_new":
                this.leftNew();
                break;
            case "left_delete":
                this.leftDelete();
                break;
        }
    }


    /**
     * A left entity counts as hierarchical when its metadata has a property named parent, and this
     * is looked up on every call. The result picks the tree builder and decides whether deletes
     * and filters reach longnumber descendants.
     */
    private boolean leftEntityIsTree(){
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(getLeftEntity());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if(StringUtils.equals(property.getName(),"parent")){
                return true;
            }
        }
        return false;
    }
    private void initLeftTree() {
        TreeView tv = (TreeView)this.getView().getControl("treeviewap");
        // The current focus id goes into the context so the rebuilt tree can focus the same node
        // again.
        String focusNodeId = tv.getTreeState().getFocusNodeId();

        DynamicTreeContext context = new DynamicTreeContext(this.getLeftEntity());
        context.setFocusTreeId(focusNodeId);

        // Flat groups are built without parent links and query only id, name and number.
        if(!this.leftEntityIsTree()){
            context.setSelectFields("id,name,number");
            new NoParentDynamicTreeBuilder(context).buildTree(tv).nodeClick();
        }else {
            new SimpleDynamicTreeBuilder(context).buildTree(tv).nodeClick();
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.initRightTree();
    }

    /**
     * Returns the focused node's id parsed as a long. It returns null when nothing is focused or
     * the focused node's id is '#'; a non-numeric id makes parseLong throw.
     */
    protected Long getGroupId(){
        TreeView tv = (TreeView)this.getView().getControl(TREEVIEWAP);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();

        if(focusNode!=null && !StringUtils.equals("#",(String)focusNode.get("id"))) {
            return Long.parseLong((String)focusNode.get("id"));
        }
        return null;
    }

    /**
     * Only the first selected row counts. Its primary key is returned as a Long, or null when no
     * row is selected.
     */
    protected Long getRightSelectId(){
        EntryGrid entryGrid =(EntryGrid) this.getView().getControl(RIGHT_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length<1){
            return null;
        }
        return (Long)this.getModel().getEntryRowEntity(RIGHT_ENTITY,selectRows[0]).getPkValue();
    }

    /**
     * Rebuilds the right grid in five steps: query the right entity for the focused group, ordered
     * by createtime; link rows into trees by parent id; flatten them depth first; recreate every
     * entry row; expand rows that have children.
     */
    protected void initRightTree(){
        String rightEntity = this.getRightEntity();

        List<FieldEdit> fieldEdits = this.getRightEntityColumns();

        Set<String> columns = this.getRightEntityQueryColumns(rightEntity, fieldEdits);
        // id and parent are needed for linking. They are added to the cached QUERY_COLUMNS set
        // itself, so they stay in it for later calls.
        columns.add("id");
        columns.add("parent");
        // When no group is focused, null filters are passed straight to the query.
        QFilter[] filters = this.getFilters();

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(rightEntity,String.join(",",columns) , filters,"createtime");

        // The first pass indexes every node by id, so the second pass finds a parent whatever
        // order the rows arrive in.
        Map<Long,DynamicObjectTreeNode> nodeMap = new HashMap<>(dynamicObjects.size());

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> data = this.packageData(dynamicObject,columns);
            long id = dynamicObject.getLong("id");
            long pid = dynamicObject.getLong("parent");
            nodeMap.put(id,new DynamicObjectTreeNode(id,pid,data));
        }

        List<DynamicObjectTreeNode> nodeList = new ArrayList<>(10);

        for (DynamicObject dynamicObject : dynamicObjects) {
            Long parentId = dynamicObject.getLong("parent");
            Long id = dynamicObject.getLong("id");
            DynamicObjectTreeNode treeNode = nodeMap.get(id);
            // A row whose parent is not in the result becomes a top-level node. Example: rows 5
            // (parent 0), 7 (parent 5) and 9 (parent 3, not loaded) give 7 under 5, with 5 and 9
            // as roots.
            DynamicObjectTreeNode parentNode = nodeMap.get(parentId);
            if(parentNode!=null){
                parentNode.addChild(treeNode);
            }else {
                nodeList.add(treeNode);
            }
        }

        List<DynamicObjectTreeNode> listNode = new ArrayList<>(10);
        for (DynamicObjectTreeNode dynamicObjectTreeNode : nodeList) {
            this.listNode(dynamicObjectTreeNode,listNode);
        }

        // Existing entry rows are cleared first, so the grid holds only this query's result.
        this.getModel().deleteEntryData(RIGHT_ENTITY);
        Set<Integer> paramExpands = new HashSet<>(nodeList.size());

        this.createParamRow(listNode,paramExpands, fieldEdits);

        TreeEntryGrid pentryentity = (TreeEntryGrid)this.getView().getControl(RIGHT_ENTITY);

        // The row indexes collected in createParamRow are expanded, so parent rows open with their
        // children visible.
        pentryentity.expand(paramExpands.stream().mapToInt(Integer::intValue).toArray());
        this.getView().updateView(RIGHT_ENTITY);
    }

    /**
     * A focused root yields the always-true 1=1 filter. Any other group matches the group field by
     * id and, for a hierarchical left entity, also rows whose group's longnumber starts with the
     * group's longnumber plus '!'. Example: group 12 with longnumber 01!03 gives group = 12 or
     * group.longnumber like 01!03!%. With no focused group the method returns null.
     */
    private QFilter[] getFilters() {
        Long groupId = getGroupId();
        if(groupId !=null) {
            QFilter idFilter;
            if (groupId == LEFT_TREE_ROOT_ID) {
                idFilter = new QFilter("1","=",1);
            } else {
                 idFilter = new QFilter(this.getGroupField(), "=", groupId);
            }

            QFilter qFilter;
            if (this.leftEntityIsTree() && groupId != LEFT_TREE_ROOT_ID) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getLeftEntity(), "longnumber", new QFilter[]{new QFilter("id", "=", groupId)});
                qFilter = idFilter.or(   new QFilter(this.getGroupField() + ".longnumber", "like", dynamicObject.getString("longnumber") + "!%"));
            } else {
                qFilter = idFilter;
            }
            return qFilter.toArray();

        }
        return null;
    }

    /**
     * Pre-order traversal: the node first, then each child's subtree in order. Every parent
     * therefore lands in the list before its children.
     */
    private void listNode(DynamicObjectTreeNode node, List<DynamicObjectTreeNode> nodeList){
        nodeList.add(node);
        List<DynamicObjectTreeNode> children = node.getChildren();
        for (DynamicObjectTreeNode child : children) {
            this.listNode(child,nodeList);
        }
    }
    /**
     * Copies id, parent (stored as pid) and every queried column into one map. Because parent is
     * in the column set, it also appears under its own key.
     */
    protected Map<String,Object> packageData(DynamicObject dynamicObject,Set<String> queryColumns){
        Map<String,Object> data = new HashMap<>(16);

        data.put("id",dynamicObject.get("id"));
        data.put("pid",dynamicObject.get("parent"));

        for (String column : queryColumns) {
            data.put(column,dynamicObject.get(column));
        }
        return data;
    }
    private List<FieldEdit> getRightEntityColumns() {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(RIGHT_ENTITY);
        return treeEntryGrid.getFieldEdits();
    }
    /**
     * Filled on first use. Later calls ignore their arguments and return this same set.
     */
    private Set<String> QUERY_COLUMNS = null;

    /**
     * Keeps only the grid field keys that are also property names of the right entity, so
     * display-only columns stay out of the query.
     */
    private Set<String> getRightEntityQueryColumns(String rightEntity,List<FieldEdit> fieldEdits){
        if(QUERY_COLUMNS==null) {
            QUERY_COLUMNS = new HashSet<>(fieldEdits.size());
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(rightEntity);
            List<String> properties = dataEntityType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                if (properties.contains(fieldKey)) {
                    QUERY_COLUMNS.add(fieldKey);
                }
            }
        }
        return QUERY_COLUMNS;
    }

    /**
     * Creates one entry row per node in list order and copies id, pid and each grid field into it.
     * Basedata fields are assigned through the data model by row index, while other fields go
     * straight onto the row entity. A row with children gets isgroupnode set to true and its index
     * added to expands.
     */
    private void createParamRow(List<DynamicObjectTreeNode> nodeList, Set<Integer> expands,List<FieldEdit> fieldEdits){
        if(nodeList.isEmpty()){
            return;
        }
        IDataModel dataModel = this.getModel();

        // Returns the indexes of the created rows, which are matched to the nodes by position.
        int[] rows = this.getModel().batchCreateNewEntryRow(RIGHT_ENTITY,nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {

            DynamicObjectTreeNode dynamicObjectTreeNode = nodeList.get(i);
            int row = rows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(RIGHT_ENTITY,row);
            Map<String, Object> rowData = dynamicObjectTreeNode.getData();

            dynamicObject.set("id",rowData.get("id"));
            dynamicObject.set("pid",rowData.get("pid"));

            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                Object data = rowData.get(fieldKey);
                if(fieldEdit instanceof BasedataEdit){
                    dataModel.setValue(fieldKey,data,row);
                }else {
                    dynamicObject.set(fieldKey, data);
                }
            }

            List<DynamicObjectTreeNode> children = dynamicObjectTreeNode.getChildren();

            if (!children.isEmpty()) {
                expands.add(row);

                dynamicObject.set("isgroupnode",true);
            }
        }

    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the group dialogs refresh the left tree on close. The bar_* cases do nothing, so
        // the right grid is not reloaded after its forms close, and the permission-item callback
        // ids match no case.
        switch (actionId){
            case "left_new":
            case "left_edit":
            case "left_delete":
                initLeftTree();
                break;
            case "bar_new":
            case "bar_edit":
            case "bar_delete":
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        cellClickEvent.getSource();
        cellClickEvent.getFieldKey();
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        cellClickEvent.getSource();
        cellClickEvent.getFieldKey();
    }

    /**
     * A click on the number link opens that row's record through rightEdit; links in other fields
     * are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if("number".equals(fieldName)){
            Long pkValue = (Long)this.getModel().getEntryRowEntity(RIGHT_ENTITY,rowIndex).getPkValue();
            this.rightEdit(pkValue);
        }
    }
}
