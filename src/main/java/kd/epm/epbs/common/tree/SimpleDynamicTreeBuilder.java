/*
 * Turns records that have a parent field into a TreeNode hierarchy in two passes. First each query
 * row becomes a node keyed by its id. Then each node is attached to the node its parent id names,
 * or is collected as a top node when there is no such node. root() then decides whether a single
 * top node is the root itself or whether all tops hang under a synthetic root.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 由带上级字段（parent）的实体数据构建树：无上级的记录为顶层节点
 */
public class SimpleDynamicTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    public static final String VIRTUAL_ROOT_ID = "0";

    public static final String MULTI_ROOT_ID = "#";

    public SimpleDynamicTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createTreeNode() {
        // LinkedHashMap keeps the query order for the tops and for each child list; a duplicate id
        // replaces the earlier node but keeps its first position.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(context.getBaseEntityId(), context.getSelectFields(),
                context.getqFilters(), context.getOrderby())) {
            TreeNode node = toNode(row);
            nodes.put(node.getId(), node);
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            // A parent missing from the query result, or an empty parent id, makes the node a top;
            // a node that names itself as parent is also a top, so it is not added under itself.
            if (parent == null || parent == node) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return root(tops);
    }

    /** 一个顶层节点即为根；否则（多根或指定了根名称）挂在虚拟根下 */
    protected TreeNode root(List<TreeNode> tops) {
        // Example: one top, no root name and multiRoot false returns that node. Two tops, or any
        // non-null root name, gives a synthetic root with id "0" ("#" when multiRoot is set) and
        // the root name or empty text.
        if (tops.size() == 1 && context.getRootName() == null && !context.isMultiRoot()) {
            return tops.get(0);
        }
        // the root over records without a parent is the platform's root node "#", as its callers check
        String rootId = context.isMultiRoot() ? MULTI_ROOT_ID : VIRTUAL_ROOT_ID;
        TreeNode root = new TreeNode("", rootId, context.getRootName() == null ? "" : context.getRootName(), new HashMap<String, Object>());
        for (TreeNode top : tops) {
            top.setParentid(rootId);
            root.addChild(top);
        }
        return root;
    }

    protected TreeNode toNode(DynamicObject row) {
        HashMap<String, Object> data = new HashMap<>();
        // Every selected property is copied into the node's data map, so any selected field can be
        // read from the node later.
        row.getDataEntityType().getProperties().forEach(p -> data.put(p.getName(), row.get(p.getName())));
        Object parent = data.get("parent");
        // Falls back to number only when name is null; an empty name is kept as the text.
        String text = data.get("name") != null ? String.valueOf(data.get("name")) : String.valueOf(data.get("number"));
        // A null parent is stored as an empty parent id rather than null.
        return new TreeNode(parent == null ? "" : String.valueOf(parent), String.valueOf(data.get("id")), text, data);
    }
}
