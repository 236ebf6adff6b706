/*
 * Builds the member selection tree shown in a TreeView. createRoot either queries a dimension's
 * members and links them into a hierarchy by parent id, or queries custom properties with their
 * values. buildTree serializes the whole tree into the page cache before showing it. With step
 * loading, only the root and its direct children are added at first. stepLoadTree later reads the
 * cached tree, adds one more level under each expanded node and re-checks the selected ids. The
 * cache key depends on the property flag, so stepLoadTree must be given the key that matches the
 * kind of tree that was built.
 */
package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 成员F7 的树：维度的成员树（或自定义属性及其值的树），整棵缓存在页面；
 * 分级加载时先放根及其下级，展开时再放下级；已选成员勾选。
 */
public class BaseTreeBuilder {

    /**
     * Separate keys let a member tree and a property tree be cached on the same page without
     * overwriting each other.
     */
    public static final String CACHE_MEMBER = "CACHE_F7_TREE_MEMBER_NODE_DATA";
    public static final String CACHE_PROPERTY = "CACHE_TREE_PROPERTY_NODE_DATA";

    private final AbstractMemberF7Parameter f7Parameter;

    /**
     * Chooses between the property tree and the member tree, and also which cache key buildTree
     * writes.
     */
    private final boolean property;

    public BaseTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this(f7Parameter, false);
    }

    public BaseTreeBuilder(AbstractMemberF7Parameter f7Parameter, boolean property) {
        this.f7Parameter = f7Parameter;
        this.property = property;
    }

    public static void registerNodeListener(TreeView treeView, TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    public static void registerNodeCheckListener(TreeView treeView, TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    public static void registerQueryListener(TreeView treeView, TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
        buildTree(treeView, pageCache, null);
    }

    /**
     * Selected ids are checked only after the nodes are added, because checkNodes can only mark
     * nodes the view already holds.
     */
    public void buildTree(TreeView treeView, IPageCache pageCache, Set<Long> selectIds) {
        if (treeView == null) {
            return;
        }
        TreeNode root = createRoot();
        String cacheKey = property ? CACHE_PROPERTY : CACHE_MEMBER;
        // Nodes are cleared before the null check, so an empty result also removes the stale tree
        // from the view; removing the cache entry makes a later stepLoadTree rebuild.
        treeView.deleteAllNodes();
        if (root == null) {
            pageCache.remove(cacheKey);
            return;
        }
        // The full tree is cached even when step loading, so expansions take their children from
        // the cache rather than querying again.
        pageCache.put(cacheKey, ObjectSerialUtil.toByteSerialized(root));
        int[] count = {0};
        // Counts every node, root included, at unlimited depth; for example, a root with two
        // children that each have three children gives 9. This key does not depend on the property
        // flag, so whichever tree was built last sets the count.
        root.iterate(Integer.MAX_VALUE, n -> count[0]++);
        pageCache.put("CACHE_TREE_ALL", String.valueOf(count[0]));
        // With step loading the view gets a copy holding only one level of children; the cached
        // tree keeps every level.
        treeView.addNode(f7Parameter.isStepLoad() ? shallow(root) : root);
        treeView.focusNode(root);
        check(treeView, selectIds);
    }

    /**
     * 展开节点：放上节点的下级，并定位焦点节点
     */
    public void stepLoadTree(TreeView treeView, List<String> nodeIds, String cacheKey, String focusNodeId,
                             Set<Long> selectIds, IPageCache pageCache) throws Exception {
        // If the cache is missing, the tree is rebuilt first; a second miss means createRoot found
        // nothing, so there is nothing to expand.
        String cached = pageCache.get(cacheKey);
        if (cached == null) {
            buildTree(treeView, pageCache, selectIds);
            cached = pageCache.get(cacheKey);
            if (cached == null) {
                return;
            }
        }
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(cached);
        for (String nodeId : nodeIds) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null && node.getChildren() != null) {
                // Children are copied without their own children, so each expansion adds exactly
                // one level and grandchildren wait for their own expansion.
                treeView.addNodes(node.getChildren().stream().map(c -> new TreeNode(c.getParentid(), c.getId(), c.getText(), c.getData())).collect(Collectors.toList()));
                treeView.expand(nodeId);
            }
        }
        if (focusNodeId != null) {
            TreeNode focus = root.getTreeNode(focusNodeId);
            if (focus != null) {
                treeView.focusNode(focus);
            }
        }
        // Runs again after every expansion so that newly added nodes whose ids are selected appear
        // checked.
        check(treeView, selectIds);
    }

    /**
     * Ids are turned into strings to match node ids, which come from the rows' id strings; nodes
     * carrying only an id are enough for checkNodes. A null or empty set does nothing.
     */
    private static void check(TreeView treeView, Set<Long> selectIds) {
        if (selectIds != null && !selectIds.isEmpty()) {
            treeView.checkNodes(selectIds.stream().map(id -> new TreeNode(null, String.valueOf(id), null)).collect(Collectors.toList()));
        }
    }

    /** 节点及其直接下级（下级不带下级） */
    private static TreeNode shallow(TreeNode node) {
        // Builds new nodes instead of trimming, so the tree that was serialized into the cache
        // keeps its full depth.
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> copy.addChild(new TreeNode(c.getParentid(), c.getId(), c.getText(), c.getData())));
        }
        return copy;
    }

    /**
     * Override point; PeriodTreeBuilder replaces it to put periods under years.
     */
    protected TreeNode createRoot() {
        return property ? createPropertyRoot() : createMemberRoot();
    }

    private TreeNode createMemberRoot() {
        // A null root tells buildTree to clear the view and the cache.
        if (f7Parameter.getEntityNumber() == null) {
            return null;
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new HashMap<>();
        // Rows come sorted by longnumber, and the LinkedHashMap keeps that order, so siblings are
        // added in longnumber order.
        for (DynamicObject row : QueryServiceHelper.query(f7Parameter.getEntityNumber(), "id,number,name,longnumber,parent",
                f7Parameter.filters().toArray(), "longnumber")) {
            String id = row.getString("id");
            HashMap<String, Object> data = new HashMap<>();
            data.put("id", id);
            data.put("number", row.getString("number"));
            data.put("name", row.getString("name"));
            data.put("longnumber", row.getString("longnumber"));
            nodes.put(id, new TreeNode(null, id, text(row), data));
            parents.put(id, row.getString("parent"));
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            // A row whose parent is not among the results becomes a top node. For example, with
            // rows A (parent not returned), B (parent A) and C (parent filtered out), A and C are
            // tops and B sits under A.
            TreeNode parent = nodes.get(parents.get(node.getId()));
            if (parent == null) {
                tops.add(node);
            } else {
                node.setParentid(parent.getId());
                parent.addChild(node);
            }
        }
        if (tops.isEmpty()) {
            return null;
        }
        // A single top node is used as the root directly; several are placed under a synthetic
        // root with id "0" that is named after the dimension.
        if (tops.size() == 1) {
            return tops.get(0);
        }
        TreeNode root = new TreeNode("", "0", f7Parameter.getDimensionName(), new HashMap<String, Object>());
        tops.forEach(t -> {
            t.setParentid("0");
            root.addChild(t);
        });
        return root;
    }

    /** 节点显示：showType 1 编码，2 编码与名称，否则名称 */
    private String text(DynamicObject row) {
        String showType = f7Parameter.getShowType();
        if ("1".equals(showType)) {
            return row.getString("number");
        }
        if ("2".equals(showType)) {
            return row.getString("number") + " " + row.getString("name");
        }
        return row.getString("name");
    }

    private TreeNode createPropertyRoot() {
        // The synthetic root is returned even when no property exists, so buildTree always caches
        // and shows at least this node.
        TreeNode root = new TreeNode("", "0", f7Parameter.getDimensionName(), new HashMap<String, Object>());
        QFilter[] dimension = new QFilter("model", "=", f7Parameter.getModelId()).and("dimension", "=", f7Parameter.getDimensionId()).toArray();
        for (DynamicObject property : QueryServiceHelper.query(f7Parameter.getCustomPropertyForm(), "id,number,name", dimension, "number")) {
            TreeNode node = new TreeNode("0", property.getString("id"), property.getString("name"));
            // One query runs per property to load its values; each value node gets the property id
            // as its parent.
            for (DynamicObject value : QueryServiceHelper.query(f7Parameter.getCustomPropertyValueForm(), "id,number,name",
                    new QFilter("propertyid", "=", property.getLong("id")).toArray(), "number")) {
                node.addChild(new TreeNode(node.getId(), value.getString("id"), value.getString("name")));
            }
            root.addChild(node);
        }
        return root;
    }
}
