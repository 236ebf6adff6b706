/*
 * Default methods that connect a tree's search box and its previous/next buttons to
 * TreeSearchHelper, using the root cached for the tree view when no root is passed. Next/previous
 * reuse the text stored by the last search, so they do nothing until a search has run.
 */
package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 左树搜索：搜索框输入文字定位节点，上一个/下一个按钮在匹配的节点间移动
 */
public interface LeftTreeSearch {

    default void leftSearch(TreeView treeView, String text) {
        leftSearch(treeView, AbstractTreeBuilder.getRootWithCache(treeView), text);
    }

    default void leftSearch(TreeView treeView, TreeNode root, String text) {
        new TreeSearchHelper(treeView, root, text).search();
    }

    /**
     * @param key searchnext 下一个，其他（searchbefore）上一个
     */
    default void leftSearchNext(TreeView treeView, String key) {
        // Any key other than exactly "searchnext", including null, moves to the previous match.
        leftSearchNext(treeView, AbstractTreeBuilder.getRootWithCache(treeView), "searchnext".equals(key));
    }

    default void leftSearchNext(TreeView treeView, TreeNode root, boolean next) {
        TreeSearchHelper helper = new TreeSearchHelper(treeView, root, TreeSearchHelper.lastText(treeView));
        if (!next) {
            helper.setMoveUp();
        }
        helper.search();
    }
}
