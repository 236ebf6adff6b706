/*
 * Builds a left tree in three steps: a subclass creates the whole node tree, buildTree puts it on
 * the control and picks a focus node, and nodeClick fires the click for that node, so nodeClick
 * only acts after buildTree. The root is also saved as JSON in the page cache under a key per tree
 * control. The static methods read or replace that copy on later requests, when the builder
 * instance no longer exists.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 左树构建：生成节点，放到树控件上，缓存根节点（JSON：节点数据读回为 Map），定位并点击焦点节点
 */
public abstract class AbstractTreeBuilder<T extends TreeContext> {

    private static final String ROOT_CACHE = "tree_root_cache_";

    protected T context;

    protected TreeView treeView;

    protected TreeNode root;

    private TreeNode focusNode;

    protected AbstractTreeBuilder() {
    }

    protected AbstractTreeBuilder(T context) {
        this.context = context;
    }

    public AbstractTreeBuilder<T> setContext(T context) {
        this.context = context;
        return this;
    }

    public T getContext() {
        return context;
    }

    /**
     * 生成整棵树，返回根节点
     */
    protected abstract TreeNode createTreeNode();

    public AbstractTreeBuilder<T> buildTree(TreeView treeView) {
        this.treeView = treeView;
        this.root = createTreeNode();
        // Old nodes are removed first, so a null root leaves the control empty and caches nothing.
        treeView.deleteAllNodes();
        if (root == null) {
            return this;
        }
        root.setIsOpened(true);
        treeView.addNode(root);
        treeView.getView().getPageCache().put(ROOT_CACHE + treeView.getKey(), SerializationUtils.toJsonString(root));
        // The focus falls back to the first child when the context asks for it and the root has
        // children. Otherwise it falls back to the root.
        focusNode = context == null ? null : root.getTreeNode(context.getFocusTreeId());
        if (focusNode == null) {
            focusNode = context != null && context.isClickFirstChild() && root.getChildren() != null && !root.getChildren().isEmpty()
                    ? root.getChildren().get(0) : root;
        }
        // Every node from the root down to the focus node is expanded, so the focused node is
        // visible.
        for (TreeNode node : pathTo(focusNode.getId())) {
            treeView.expand(node.getId());
        }
        treeView.focusNode(focusNode);
        return this;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * 点击焦点节点，树的点击监听随之刷新右侧
     */
    public void nodeClick() {
        if (treeView != null && focusNode != null) {
            treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        }
    }

    /** 从根到该节点（含）的路径 */
    private List<TreeNode> pathTo(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        TreeNode node = root.getTreeNode(nodeId);
        while (node != null) {
            path.add(0, node);
            // The walk stops at the root, or when a parent id is not found in the tree.
            node = node == root ? null : root.getTreeNode(node.getParentid());
        }
        return path;
    }

    /**
     * 页面缓存中该树的根节点
     */
    public static TreeNode getRootWithCache(TreeView treeView) {
        IPageCache cache = treeView.getView().getPageCache();
        String serial = cache.get(ROOT_CACHE + treeView.getKey());
        return serial == null ? null : SerializationUtils.fromJsonString(serial, TreeNode.class);
    }

    /**
     * 把改动后的根节点存回页面缓存
     */
    public static void cacheRoot(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(ROOT_CACHE + treeView.getKey(), SerializationUtils.toJsonString(root));
    }

    /**
     * 焦点节点携带的数据
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getFocusNodeData(TreeView treeView) {
        TreeNode root = getRootWithCache(treeView);
        TreeNode node = root == null ? null : root.getTreeNode(treeView.getTreeState().getFocusNodeId());
        // Node data comes back from JSON as a map, hence the cast.
        return node == null ? null : (Map<String, Object>) node.getData();
    }
}
