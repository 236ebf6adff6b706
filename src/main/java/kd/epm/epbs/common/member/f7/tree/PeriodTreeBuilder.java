/*
 * Builds a year-period tree for period selection. The period member tree comes from
 * BaseTreeBuilder. For each year found in the year dimension's member-tree entity, a copy of the
 * period nodes is grafted under that year. Every copied period id is prefixed with the year id, so
 * the same period stays unique under each year.
 */
package kd.epm.epbs.common.member.f7.tree;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 年期间树：年维度的每个年（根成员之外）下挂期间维度根成员的下级，期间节点 id 为 年id@期间id
 */
public class PeriodTreeBuilder extends BaseTreeBuilder {

    /**
     * The narrowed parameter type is kept here to reach the year dimension id, which the base
     * class field does not expose.
     */
    private final PeriodMemberF7Parameter f7Parameter;

    public PeriodTreeBuilder(PeriodMemberF7Parameter f7Parameter) {
        super(f7Parameter);
        this.f7Parameter = f7Parameter;
    }

    @Override
    protected TreeNode createRoot() {
        // The single-argument constructor leaves the property flag false, so this is the period
        // dimension's member tree.
        TreeNode periods = super.createRoot();
        String yearEntity = EpbsModelCacheHelper.get(f7Parameter.getModelId()).getMemberTreeModelByDimensionId(f7Parameter.getYearDimId());
        // A missing period tree or a missing year entity yields null, which makes buildTree clear
        // the view and the cache.
        if (periods == null || yearEntity == null) {
            return null;
        }
        TreeNode root = new TreeNode("", "0", f7Parameter.getDimensionName(), new HashMap<String, Object>());
        for (DynamicObject year : QueryServiceHelper.query(yearEntity, "id,number,name", new QFilter("model", "=", f7Parameter.getModelId())
                .and("dimension", "=", f7Parameter.getYearDimId()).and("parent", "!=", 0L).toArray(), "number")) {
            TreeNode yearNode = new TreeNode("0", year.getString("id"), year.getString("name"));
            if (periods.getChildren() != null) {
                // Only the children of the period root are grafted, whether that root is a real
                // member or the synthetic "0" node; the period root itself is dropped.
                periods.getChildren().forEach(p -> yearNode.addChild(inYear(p, yearNode.getId())));
            }
            root.addChild(yearNode);
        }
        return root;
    }

    private static TreeNode inYear(TreeNode period, String yearId) {
        // For top-level grafted periods the year becomes the parent; deeper nodes get this value
        // replaced at 288 by their parent's composite id. For example, year 100 with period 7 and
        // its child 8 gives "100@7" under "100", and "100@8" under "100@7".
        String parentId = period.getParentid() == null || period.getParentid().contains("@") ? period.getParentid() : yearId;
        TreeNode node = new TreeNode(parentId, yearId + "@" + period.getId(), period.getText(), period.getData());
        if (period.getChildren() != null) {
            period.getChildren().forEach(c -> {
                TreeNode child = inYear(c, yearId);
                child.setParentid(node.getId());
                node.addChild(child);
            });
        }
        return node;
    }
}
