/*
 * A modal picker for an entity's fields. A tree on one side lists the entity's properties, and the
 * "ftargetprops" entry grid on the other holds the chosen field ids and display names.
 * afterCreateNewData builds the tree from entity metadata, checks and lists the ids passed in
 * "value", and caches the serialized tree and the checked ids in the page cache. treeNodeCheck
 * compares the tree's current checks with that cached list to add or remove grid rows, and both
 * row removal paths keep the tree in step with the grid. OK returns at most 50 ids to the parent
 * under "RefProps".
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

public class ManageRefPropsPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {

    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String FIELD_TREE = "fieldtree";
    /**
     * Page-cache key for the JSON list of node ids that were checked after the previous event; the
     * literal "checkNodes" used further down is the same key.
     */
    private static final String CHECK_NODES = "checkNodes";
    private static final String FTNAME = "ftname";
    private static final String FTDISPLAYNAME = "ftdisplayname";
    private static final String BTNOK = "btnok";
    private static final String BTNREMOVE = "btnremove";

    @Override
    public void initialize() {
        // Registered here so that button clicks, grid double-clicks and tree check events all
        // reach this plugin.
        addClickListeners(BTNOK,BTNREMOVE);
        EntryGrid grid = this.getControl(F_TARGET_PROPS);
        grid.addRowClickListener(this);

        TreeView fieldtree = (TreeView)this.getView().getControl(FIELD_TREE);
        fieldtree.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        //使用bos自带的表单树构建器构建属性树
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        option.setIncludeChildEntity(false);
        option.setIncludeBDPropPK(true);//包含基础资料id字段
        option.setIncludeEntryEntityAsKeyPrefix(true);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType,option);
        // When the entity yields no child nodes, nothing is added to the tree or the grid, and
        // nothing is cached.
        if(root.getChildren() != null) {
            //将子节点的父id设为根节点id
            List<TreeNode> childrenId = new ArrayList<>(root.getChildren().size());
            childrenId.addAll(root.getChildren());
            for(TreeNode node :childrenId){
                node.setParentid(root.getId());
            }
            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
            tree.addNode(root);

            //设置已选上的节点为选择，并设置到单据体中
            Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
            // An absent or blank "value" becomes an empty list; any other value is cast to a list
            // of id strings.
            if(value == null || StringUtils.isBlank(value)){
                value = new ArrayList<String>();
            }
            List<String> refProps = (List<String>)value;
            List<String> checkNodeIds = Lists.newArrayListWithExpectedSize(refProps.size());
            List<TreeNode> checkNodes = Lists.newArrayListWithExpectedSize(refProps.size());

            for(String nodeId : refProps){
                if(nodeId != null){
                    checkNodeIds.add(nodeId);
                    checkNodes.add(root.getTreeNode(nodeId,16));
                }
            }

            tree.checkNodes(checkNodes);

            // Later check events rebuild the tree from this JSON to look up nodes, and compare
            // against the cached checked ids.
            this.getPageCache().put(FIELD_TREE,SerializationUtils.toJsonString(root));
            this.getPageCache().put(CHECK_NODES,SerializationUtils.toJsonString(checkNodeIds));

            IDataModel model = this.getModel();
            model.deleteEntryData(F_TARGET_PROPS);
            // Only ids that resolve to a tree node get a grid row.
            for(String name : refProps){
                TreeNode child = root.getTreeNode(name,16);
                if(child != null) {
                    int rowindex = model.createNewEntryRow(F_TARGET_PROPS);
                    model.setValue(FTNAME, child.getId(), rowindex);
                    model.setValue(FTDISPLAYNAME, child.getText(), rowindex);
                }
            }
            // 展开根节点下的子节点
            List<TreeNode> children = root.getChildren ();
            if (children != null) {
                for (TreeNode child : children) {
                    tree.expand(child.getId());
                }
            }
            // 设置不可取消选中的项
            defaultLockNodes(root);
        }
    }

    /**
     * 默认锁定筛选条件
     */
    private void defaultLockNodes(TreeNode root) {
        // The value read here is not used further; the lock list comes from getDefaultNodeNumbers.
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        if(lockValues == null || StringUtils.isBlank(lockValues)){
            lockValues = new ArrayList<String>();
        }
        List<String> lockNodeNumber = getDefaultNodeNumbers();
        for (String nodeNumber : lockNodeNumber) {
            // Ids that are not found in the tree are ignored.
            TreeNode node = root.getTreeNode(nodeNumber, 16);
            if (node != null) {
                node.setDisabled(true);
            }
        }
    }

    /**
     * 默认已选节点的number
     */
    private List<String> getDefaultNodeNumbers() {
        // Returns an empty list when "lockValues" is absent or blank, and delete relies on this to
        // decide which rows cannot be removed.
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        if(lockValues == null || StringUtils.isBlank(lockValues)){
            lockValues = new ArrayList<String>();
        }
        return (List<String>) lockValues;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        if(F_TARGET_PROPS.equals(source.getKey())){
            // A double-click on the grid removes the selected rows, the same as the remove button.
            delete();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(BTNREMOVE.equals(key)){
            delete();
        }else if(BTNOK.equals(key)){
            returnData();
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);

        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        // This cached list is the baseline from before the event, while currChecks is the tree's
        // state after it.
        List<String> checkNodes = (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES),List.class);
        IDataModel model = this.getModel();
        if(evt.getChecked()){
            //选中, 追加
            if(checkNodes.isEmpty() || currChecks.removeAll(checkNodes)){
                for(String id : currChecks){
                    TreeNode node = root.getTreeNode(id,16);
                    // Only leaf nodes get rows; group nodes that have children are skipped.
                    if(node != null && node.getChildren() == null){
                        int row = model.createNewEntryRow(F_TARGET_PROPS);
                        model.setValue(FTNAME,node.getId(),row);
                        model.setValue(FTDISPLAYNAME,node.getText(),row);
                    }
                }
            }

        }else{
            // 取消选中, 删除
            if(currChecks.isEmpty() || checkNodes.removeAll(currChecks)){
                //只删除叶子节點，过滤父节点
                for(int i=0; i<checkNodes.size(); i++){
                    TreeNode node = root.getTreeNode(checkNodes.get(i),16);
                    if(node != null && node.getChildren() != null){
                        checkNodes.remove(i);
                        continue;
                    }
                }
                List<Integer> list = Lists.newArrayListWithExpectedSize(16);
                // Matching row indices are collected from the last row to the first, and then
                // deleted in a single call.
                for(int i=model.getEntryRowCount(F_TARGET_PROPS)-1; i>=0; i--){
                    if(checkNodes.contains(model.getValue(FTNAME,i))){
                        list.add(i);
                    }
                }
                int[] rows = list.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows(F_TARGET_PROPS,rows);
            }

        }
        // The baseline is refreshed after either branch, so the next event is compared against
        // this state.
        this.getPageCache().put("checkNodes",SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));

    }

    protected void returnData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(F_TARGET_PROPS);
        List<String> fieldList = entryEntity.stream().map(field -> field.getString(FTNAME)).collect(Collectors.toList());
        // More than 50 rows, for example 51, shows a tip and keeps the dialog open.
        if (50 < fieldList.size()) {
            this.getView().showTipNotification( String.format(ResManager.loadKDString("选入字段不能大于“%s”,请重新选择。", "ManageRefPropsPlugin_1", "epm-epbs-formplugin", new Object[0]),50));
            return;
        }
        Map<String,Object> para = new HashMap<>();
        // Ids are returned in grid row order.
        para.put("RefProps",fieldList);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private void delete(){
        AbstractGrid grid = this.getView().getControl(F_TARGET_PROPS);
        int[] rows = grid.getEntryState().getSelectedRows();
        if(rows != null && rows.length != 0){
            // 默认锁定的字段不能删除
            List<String> defaultNodeNumbers = getDefaultNodeNumbers();
            // If any selected row holds a locked id, the whole removal is cancelled without a
            // message.
            OptionalInt defaultRowIndex = Arrays.stream(rows).filter(row -> defaultNodeNumbers.contains(this.getModel().getValue(FTNAME, row))).findAny();
            if (defaultRowIndex.isPresent()) {
                return;
            }
            IDataModel model = this.getModel();
            List<String> nodeIds = new ArrayList<>();
            for(int i=0;i<rows.length; i++){
                int row = rows[i];
                // Negative row indices are left out of the ids to uncheck.
                if(row>=0){
                    nodeIds.add((String)model.getValue(FTNAME,row));
                }
            }
            model.deleteEntryRows(F_TARGET_PROPS,rows);

            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
            // Unchecking the same ids keeps the tree in step with the grid.
            tree.uncheckNodes(nodeIds);

            // The baseline is refreshed here too, because unchecking through code changes what the
            // next check event must compare against.
            this.getPageCache().put("checkNodes",SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
            return;
        }

        //提示选择要删除的行
        this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行","ManageRefPropsPlugin_2","epm-epbs-formplugin",new Object[0]));

    }

    /**
     * 以模态方式打开属性选择界面
     */
    public static void openF7(AbstractFormPlugin plugin,String caption,String entityNumber,List<String> value,String actionId){
        // Nothing opens when entityNumber is empty.
        if(!StringUtils.isEmpty(entityNumber)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(caption);
            showParameter.setFormId("epbs_basedatapropertyref");
            // "value" and "entityNumber" are the parameters read by afterCreateNewData; no
            // "lockValues" is set here, so a picker opened this way locks no field.
            showParameter.setCustomParam("value",value);
            showParameter.setCustomParam("entityNumber",entityNumber);
            showParameter.setParentFormId(plugin.getView().getEntityId());
            // The actionId identifies this picker in the parent's close callback, which receives
            // the "RefProps" map.
            CloseCallBack closeCallBack = new CloseCallBack(plugin,actionId);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }

}
