/*
 * Builds a role's model tree from the query the context describes. createTreeNode first makes
 * every row a node, then in a second pass hangs each node under the node named by its parent
 * column, so a child listed before its parent still attaches; nodes whose parent is absent, or is
 * themselves, go under the root. Node names come from one lookup per row in that row's own entity.
 */
package kd.epm.epbs.business.permission.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * 数据角色的体系树（epbs_dataperm_tree）：根节点 0 下为角色的体系（及其下的业务体系），
 * 节点id为体系（业务体系）的id，节点数据为 树记录id＆实体
 */
public class DataRoleDynamicTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    public static final String ROOT_ID = "0";

    public DataRoleDynamicTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createTreeNode() {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("体系", "DataRoleDynamicTreeBuilder_0", "epm-epbs-business", new Object[0]));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(context.getBaseEntityId(), context.getSelectFields(), context.getqFilters(), context.getOrderby())) {
            String id = String.valueOf(row.getLong("id"));
            String entityNumber = row.getString("entitynumber");
            // Every node starts under ROOT_ID; the second pass changes the parent id only when a
            // parent is found.
            TreeNode node = new TreeNode(ROOT_ID, id, nodeName(entityNumber, row.getLong("id")),
                    DataRoleUtils.genTreeNodeData(row.getLong("treeid"), entityNumber));
            nodes.put(id, node);
            parents.put(id, String.valueOf(row.getLong("parent")));
        }
        nodes.forEach((id, node) -> {
            TreeNode parent = nodes.get(parents.get(id));
            // A parent of 0 or an id not in this result falls back to the root, as does a node
            // naming itself.
            if (parent == null || parent == node) {
                root.addChild(node);
            } else {
                node.setParentid(parent.getId());
                parent.addChild(node);
            }
        });
        return root;
    }

    private static String nodeName(String entityNumber, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entityNumber, "name", new QFilter("id", "=", id).toArray());
        // With no matching record the id is shown as text.
        return row == null ? String.valueOf(id) : row.getString("name");
    }
}
