/*
 * Builds a flat tree: every queried record becomes a direct child of a synthetic root, whatever
 * its parent value.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 由没有上级字段的实体数据构建树：每条记录都是根下的一个节点
 */
public class NoParentDynamicTreeBuilder extends SimpleDynamicTreeBuilder {

    public NoParentDynamicTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createTreeNode() {
        List<TreeNode> tops = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(getContext().getBaseEntityId(), getContext().getSelectFields(),
                getContext().getqFilters(), getContext().getOrderby())) {
            TreeNode node = toNode(row);
            node.setParentid(VIRTUAL_ROOT_ID);
            tops.add(node);
        }
        // With multiRoot set on the shared context, root() always adds a root with id "#", even
        // for a single record, and resets each top's parent id to "#".
        getContext().setMultiRoot(true);
        return root(tops);
    }
}
