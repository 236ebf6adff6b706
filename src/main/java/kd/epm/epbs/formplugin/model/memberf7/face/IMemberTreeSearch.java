/*
 * Adds keyword search and previous/next match navigation to the "lefttree" control. All three
 * methods search the root node cached in the page cache under "CACHE_F7_TREE_MEMBER_NODE_DATA", so
 * the tree must be cached before searching.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.tree.LeftTreeSearch;

import org.apache.commons.lang3.StringUtils;

public interface IMemberTreeSearch extends LeftTreeSearch {

    /**
     * Does nothing when no tree has been cached for this page.
     */
    default void searchTree(IFormView view, String key) {
        TreeNode rootTreeNode = F7TreeUtils.getCacheTreeNodeData(view.getPageCache(), "CACHE_F7_TREE_MEMBER_NODE_DATA");
        if (rootTreeNode != null) {
            TreeView treeView = view.getControl("lefttree");
            leftSearch(treeView, rootTreeNode, key);
        }
    }

    /**
     * Steps only when the "treesearch" box holds a non-empty keyword. The up button passes false
     * to leftSearchNext, and the down button below passes true.
     */
    default void click_TreeSearchUp(IFormView view) {
        Search treesearch = view.getControl("treesearch");
        if (treesearch != null && StringUtils.isNotEmpty(treesearch.getSearchKey())) {
            TreeView treeView = view.getControl("lefttree");
            TreeNode rootTreeNode = F7TreeUtils.getCacheTreeNodeData(view.getPageCache(), "CACHE_F7_TREE_MEMBER_NODE_DATA");
            leftSearchNext(treeView, rootTreeNode, false);
        }
    }

    default  void click_TreeSearchDown(IFormView view) {
        Search treesearch = view.getControl("treesearch");
        if (treesearch != null && StringUtils.isNotEmpty(treesearch.getSearchKey())) {
            TreeView treeView = view.getControl("lefttree");
            TreeNode rootTreeNode = F7TreeUtils.getCacheTreeNodeData(view.getPageCache(), "CACHE_F7_TREE_MEMBER_NODE_DATA");
            leftSearchNext(treeView, rootTreeNode, true);
        }
    }
}
