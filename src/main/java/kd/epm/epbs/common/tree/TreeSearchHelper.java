/*
 * Finds the tree nodes whose text contains the search text, ignoring case, and moves to one of
 * them. Per tree view key, the page cache keeps the last trimmed, lower-cased text and the index
 * reached. Repeating the same text steps through the matches in iteration order and wraps around;
 * a new text starts at the first match. The match's ancestors are expanded, then the match is
 * focused and clicked.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 左树搜索：按名称找出匹配的节点，定位到第一个；同一搜索词再次搜索时依次移到下一个（或上一个）
 */
public class TreeSearchHelper {

    /**
     * The tree view key is appended, so each tree on a page keeps its own search position.
     */
    private static final String SEARCH_CACHE = "tree_search_cache_";

    private final TreeView treeView;

    private final TreeNode root;

    private final String text;

    private boolean moveUp;

    public TreeSearchHelper(TreeView treeView, String text) {
        this(treeView, AbstractTreeBuilder.getRootWithCache(treeView), text);
    }

    public TreeSearchHelper(TreeView treeView, TreeNode root, String text) {
        this.treeView = treeView;
        this.root = root;
        this.text = text;
    }

    public TreeSearchHelper setMoveUp() {
        this.moveUp = true;
        return this;
    }

    /** 上次搜索的文字 */
    static String lastText(TreeView treeView) {
        String cache = treeView.getView().getPageCache().get(SEARCH_CACHE + treeView.getKey());
        // The stored text is already trimmed and lower-cased, so a next/previous search matches it
        // as the same key.
        return cache == null ? null : JSON.parseObject(cache).getString("text");
    }

    public void search() {
        // Blank text or no cached root returns at once and leaves any stored position unchanged.
        if (root == null || text == null || text.trim().isEmpty()) {
            return;
        }
        String key = text.trim().toLowerCase(Locale.ROOT);
        IPageCache cache = treeView.getView().getPageCache();
        String cacheKey = SEARCH_CACHE + treeView.getKey();
        List<String> matched = new ArrayList<>();
        root.iterate(Integer.MAX_VALUE, node -> {
            if (node.getText() != null && node.getText().toLowerCase(Locale.ROOT).contains(key)) {
                matched.add(node.getId());
            }
        });
        // With no match the stored position is dropped, so the next search of any text starts at
        // the first match.
        if (matched.isEmpty()) {
            cache.remove(cacheKey);
            treeView.getView().showTipNotification(ResManager.loadKDString("搜索的节点不存在。", "TreeSearchHelper_0", "epm-epbs-common", new Object[0]));
            return;
        }
        int index = 0;
        String last = cache.get(cacheKey);
        if (last != null && key.equals(JSON.parseObject(last).getString("text"))) {
            int size = matched.size();
            // Down adds 1 and up adds size - 1, which is one step back modulo size. Example with 3
            // matches and stored index 0: down gives 1, up gives (0 + 2) % 3 = 2, the last match.
            // The modulo also keeps an old index in range if the match count has shrunk.
            index = (JSON.parseObject(last).getIntValue("index") + (moveUp ? size - 1 : 1)) % size;
        }
        cache.put(cacheKey, JSON.toJSONString(java.util.Map.of("text", key, "index", index)));
        TreeNode node = root.getTreeNode(matched.get(index));
        // Walks up from the match's parent, expanding each ancestor; stops after expanding the
        // root or when a parent id matches no node.
        for (TreeNode parent = root.getTreeNode(node.getParentid()); parent != null; parent = root.getTreeNode(parent.getParentid())) {
            treeView.expand(parent.getId());
            if (parent == root) {
                break;
            }
        }
        treeView.focusNode(node);
        // Also sends a node click for the match, passing its parent id and its own id.
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }
}
