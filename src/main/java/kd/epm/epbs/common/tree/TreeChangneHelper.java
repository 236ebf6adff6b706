/*
 * Edits the tree cached for a tree view and redraws it. delete removes the focused node, move
 * swaps it with a neighbouring sibling, and mergeNode inserts a given node. Each reads the root
 * from the page cache through AbstractTreeBuilder and changes it in place. refresh then re-caches
 * the root, rebuilds the control and focuses the changed node. Hooks are registered first and run
 * in the order added: before-delete vetoes, after-delete focus choices and after-refresh
 * listeners.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 左树的增删与上移下移：在页面缓存的根节点上改动，刷新树控件并重新缓存，再聚焦改动的节点
 */
public class TreeChangneHelper {

    private final TreeView treeView;

    /**
     * Each veto hook gets the node to delete and its parent; any result other than Boolean.TRUE,
     * including null, cancels the delete.
     */
    private final List<BiFunction<TreeNode, TreeNode, Boolean>> beforeOps = new ArrayList<>();

    private final List<BiFunction<TreeNode, TreeNode, TreeNode>> afterOps = new ArrayList<>();

    /**
     * Run at the end of every refresh with the node that was focused, so a delete that reaches the
     * end calls them twice.
     */
    private final List<Consumer<TreeNode>> afterRefreshOps = new ArrayList<>();

    public TreeChangneHelper(TreeView treeView) {
        this.treeView = treeView;
    }

    /** 删除前（删除的节点，其上级），返回 false 时不删 */
    public TreeChangneHelper addBeforeOp(BiFunction<TreeNode, TreeNode, Boolean> op) {
        beforeOps.add(op);
        return this;
    }

    /** 删除后（删除的节点，其上级），返回要聚焦的节点 */
    public TreeChangneHelper addAftereOp(BiFunction<TreeNode, TreeNode, TreeNode> op) {
        afterOps.add(op);
        return this;
    }

    /** 树刷新后，得到聚焦的节点 */
    public TreeChangneHelper addAfterRefreshOp(Consumer<TreeNode> op) {
        afterRefreshOps.add(op);
        return this;
    }

    private TreeNode root() {
        return AbstractTreeBuilder.getRootWithCache(treeView);
    }

    private static TreeNode focus(TreeNode root, String focusId) {
        // Falls back to the root when the id is null or unknown, so callers never get null; an
        // unknown focus id thus looks like the root and is ignored by delete and move.
        TreeNode node = focusId == null ? null : root.getTreeNode(focusId);
        return node == null ? root : node;
    }

    /** 删除聚焦的节点（根节点不删） */
    public void delete() {
        TreeNode root = root();
        if (root == null) {
            return;
        }
        TreeNode node = focus(root, treeView.getTreeState().getFocusNodeId());
        if (node == root) {
            return;
        }
        // Resolved through focus, so a parent id that matches no node falls back to the root.
        TreeNode parent = focus(root, node.getParentid());
        for (BiFunction<TreeNode, TreeNode, Boolean> op : beforeOps) {
            if (!Boolean.TRUE.equals(op.apply(node, parent))) {
                return;
            }
        }
        parent.deleteChildNode(node.getId());
        // This first refresh caches and shows the tree without the node, with the parent focused,
        // before the after-delete hooks run.
        refresh(root, parent);
        TreeNode focusNode = parent;
        // When several hooks return a node, the last non-null one is focused; if none do, the
        // parent stays focused.
        for (BiFunction<TreeNode, TreeNode, TreeNode> op : afterOps) {
            TreeNode returned = op.apply(node, parent);
            if (returned != null) {
                focusNode = returned;
            }
        }
        refresh(root, focusNode);
    }

    /** 聚焦的节点与其上一个（下一个）同级节点交换位置 */
    public void move(boolean up) {
        TreeNode root = root();
        if (root == null) {
            return;
        }
        TreeNode node = focus(root, treeView.getTreeState().getFocusNodeId());
        if (node == root) {
            return;
        }
        List<TreeNode> siblings = focus(root, node.getParentid()).getChildren();
        int index = -1;
        // The loop does not stop at the first match, so if siblings share an id the last one is
        // swapped.
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).getId().equals(node.getId())) {
                index = i;
            }
        }
        int other = up ? index - 1 : index + 1;
        // Example: siblings [a,b,c] with b focused: up gives [b,a,c] and down gives [a,c,b]; a
        // moving up or c moving down changes nothing.
        if (index < 0 || other < 0 || other >= siblings.size()) {
            return;
        }
        siblings.set(index, siblings.get(other));
        siblings.set(other, node);
        refresh(root, node);
    }

    /**
     * 把返回的节点并入树：挂在其上级（parent 为空时按节点的上级id，找不到则挂在根下），已存在的不再加；每个加入的节点交给 consumer
     */
    public void mergeNode(TreeNode node, TreeNode parent, BiConsumer<TreeNode, TreeNode> consumer) {
        TreeNode root = root();
        if (root == null) {
            return;
        }
        // With neither a parent nor a known parent id, the node is attached under the root.
        TreeNode target = parent != null ? focus(root, parent.getId()) : focus(root, node.getParentid());
        // A node whose id already exists anywhere in the tree is skipped: the consumer is not
        // called and the tree is not redrawn.
        if (root.getTreeNode(node.getId()) != null) {
            return;
        }
        // The parent id is overwritten to match where the node is actually attached.
        node.setParentid(target.getId());
        target.addChild(node);
        consumer.accept(node, target);
        refresh(root, node);
    }

    private void refresh(TreeNode root, TreeNode focusNode) {
        // The root is re-cached before the control is rebuilt, so the next edit or search reads
        // the tree the user sees; deleteAllNodes then addNode replace the whole control contents.
        AbstractTreeBuilder.cacheRoot(treeView, root);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.focusNode(focusNode);
        afterRefreshOps.forEach(op -> op.accept(focusNode));
    }
}
