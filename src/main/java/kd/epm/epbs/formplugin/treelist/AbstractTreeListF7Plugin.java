/*
 * Base for F7 pickers that show a tree beside a bill list ("billlistap"). initialize registers the
 * plugin as the tree's click listener. afterCreateNewData then builds the tree from a
 * subclass-supplied context and builder. A node click saves the node id in the page cache and
 * refreshes the list. getFocusNodeId reads the tree's focus first and falls back to that cached
 * id, and getNodeData looks nodes up in the cached tree root.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.listf7.AbstractListF7Plugin;

public abstract class AbstractTreeListF7Plugin<T extends DynamicTreeContext> extends AbstractListF7Plugin implements TreeNodeClickListener {

    /**
     * Page-cache key under which treeNodeClick stores the last clicked node id.
     */
    protected static String NODE_ID = "nodeId";
    public static final String TREEVIEWAP = "treeviewap";


    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = getView().getControl(TREEVIEWAP);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }

    protected final void initTree(){
        TreeView tv = getView().getControl(TREEVIEWAP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();

        T context = getDynamicTreeContext();
        // The tree's current focus fills the context only when the context has no focus id of its
        // own, so a focus preset in the context wins.
        if(!StringUtils.isNotEmpty(context.getFocusTreeId())){
            context.setFocusTreeId(focusNodeId);
        }

        AbstractTreeBuilder<?> treeBuilder = getTreeBuilder(context);
        // nodeClick is called on the object that buildTree returns, straight after the tree is
        // built into the view.
        treeBuilder.buildTree(tv).nodeClick();
    }

    /**
     * Called once on each tree build; the method declares its own type parameter, separate from
     * the class's T.
     */
    protected abstract <T extends DynamicTreeContext> T getDynamicTreeContext();

    protected AbstractTreeBuilder getTreeBuilder(T context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        BillList billList = getControl("billlistap");
        Object nodeId = evt.getNodeId();
        // The node id is cast to String and stored so getFocusNodeId can still answer when the
        // tree state has no focus.
        getPageCache().put(NODE_ID, (String) nodeId);
        this.refreshLeftBillIst(billList);
    }

    protected void refreshLeftBillIst(BillList billList) {
        // The selection is cleared before refreshing so rows picked under the previous node do not
        // carry over; subclasses may override this to keep it.
        billList.clearSelection();
        billList.refresh();
    }


    protected Map<String, Object> getNodeData(String nodeId) {
        TreeView tree = getView().getControl(TREEVIEWAP);
        // Returns null when the root is not cached or the id is not in the tree; otherwise returns
        // the node's data map.
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        Map<String, Object> nodeData = null;
        if(root != null) {
            TreeNode treeNode = root.getTreeNode(nodeId);
            if(treeNode != null) {
                nodeData = (Map<String, Object>) treeNode.getData();
            }
        }
        return nodeData;
    }


    protected String getFocusNodeId(){
        TreeView tree = getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if(focusNodeId == null) {
            focusNodeId = getPageCache().get(NODE_ID);
        }
        return focusNodeId;
    }
}
