/*
 * Multi-select picker over a tree whose node ids have the form "yearId@periodId".
 * getSelectedMember parses a node id, loads the period member and attaches its year from the
 * member cache. fillBillList writes the year fields and the year-prefixed number, show number and
 * name into that member's selected-entry row. unSelectedNode deletes the rows and map entries that
 * match a node id and then caches the map again. Search and node-id handling match the
 * single-select period tree.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IMemberTreeSearch;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;
import kd.epm.epbs.formplugin.model.memberf7.face.IYear;

import org.jetbrains.annotations.NotNull;

/**
 * 年期间多选
 */
public class EpbsPeriodMemberTreeRangeF7 extends EpbsMemberTreeRangeF7 implements IMemberTreeSearch, IYear, IPeriodSelectedF7Cache {


    @Override
    public PeriodMemberF7Parameter getF7Parameter() {
        // The cast requires this form to be opened with a PeriodMemberF7Parameter.
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }

    @Override
    protected void searchTree(Search search, String searchText) {
        searchTree(this.getView(), searchText);
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        click_TreeSearchUp(this.getView());
    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        click_TreeSearchDown(this.getView());
    }

    /**
     * 强转本界面的nodeid，取“年id@期间id”中的期间id
     */
    @Override
    protected String getNodeId(String nodeId) {
        // Same rule as the single-select tree: "11@22" gives "22", and an id with no '@' is
        // returned unchanged.
        String[] split = nodeId.split("@");
        if (split.length > 1) {
            nodeId = split[1];
        } else {
            nodeId = split[0];
        }
        return nodeId;
    }

    @Override
    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        // 未传参数时取当前F7参数
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }
        // The parameter supplies its own tree builder, which fills the "lefttree" control and is
        // given the page cache.
        f7Param.getTreeBuilder(f7Param).buildTree((TreeView) getControl("lefttree"), getPageCache());
    }

    @Override
    protected PeriodSelectedMember getSelectedMember(Map<String, Object> node, String type) {
        // 节点id格式：年id@期间id
        String[] split = ((String) node.get("id")).split("@");
        // A node id with no '@' leaves both ids at 0; non-numeric parts make Long.parseLong throw
        // NumberFormatException.
        long yearId = 0;
        long periodId = 0;
        if (split.length > 1) {
            yearId = Long.parseLong(split[0]);
            periodId = Long.parseLong(split[1]);
        }

        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        // PeriodSelectedMember.loadMember returns this even when the record is missing, so
        // selectedMember is never null but may have no period fields.
        PeriodSelectedMember selectedMember = new PeriodSelectedMember()
                .loadMember(periodId, type, f7Parameter);
        selectedMember.setYearId(yearId);

        EpbsMemberCache epbsMemberCache =
                EpbsMemberCacheHelper.get(f7Parameter.getModelId(), f7Parameter.getYearDimId());
        // If the year is not cached, yearId keeps the parsed value and the year number and name
        // fields stay unset.
        MemberBean year = epbsMemberCache.getMember(yearId);
        if (year != null) {
            selectedMember.setYearId(year.getId());
            selectedMember.setYearNumber(year.getNumber());
            selectedMember.setYearShowNumber(year.getShowNumber());
            selectedMember.setYearName(year.getNameString());
        }
        return selectedMember;
    }

    @Override
    protected void fillBillList(@NotNull SelectedMember selectedMember) {
        super.fillBillList(selectedMember);
        PeriodSelectedMember periodSelectedMember = (PeriodSelectedMember) selectedMember;
        // Every write below goes to the row index already stored on the member.
        int rowIndex = periodSelectedMember.getRowIndex();
        this.getModel().setValue("yearmemberid", periodSelectedMember.getYearId(), rowIndex);
        this.getModel().setValue("yearnumber", periodSelectedMember.getYearNumber(), rowIndex);
        this.getModel().setValue("yearshownumber", periodSelectedMember.getYearShowNumber(), rowIndex);
        this.getModel().setValue("yearname", periodSelectedMember.getYearName(), rowIndex);

        // These columns get year-prefixed values, e.g. year number "Y1" and period number "P01"
        // give "Y1P01".
        this.getModel().setValue("number", periodSelectedMember.getYearPeriodNumber(), rowIndex);
        this.getModel().setValue("shownumber", periodSelectedMember.getYearPeriodShowNumber(), rowIndex);
        this.getModel().setValue("name", periodSelectedMember.getYearPeriodName(), rowIndex);
    }

    @Override
    protected void unSelectedNode(@NotNull Object nodeId, @NotNull LinkedHashMap<String, SelectedMember> selectedMembers) {
        // Matching indexes are collected first and removed in one deleteEntryRows call, so rows do
        // not shift while the loop is still reading them.
        Set<Integer> rowIndex = Sets.newHashSetWithExpectedSize(selectedMembers.size());
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        int count = selMembers.size();
        for (int i = 0; i < count; i++) {
            DynamicObject selMember = selMembers.get(i);
            // The row key is rebuilt as "yearmemberid@memberId". Objects.equals only matches when
            // nodeId is a String in that exact form.
            if (Objects.equals(selMember.getString("yearmemberid") + "@"
                    + selMember.getString("memberId"), nodeId)) {
                rowIndex.add(i);
                selectedMembers.remove(IDUtils.toString(nodeId));
            }
        }
        if (!rowIndex.isEmpty()) {
            int[] rowIndexes = rowIndex.stream().mapToInt(x -> x).toArray();
            this.getModel().deleteEntryRows("entryentity", rowIndexes);
        }
        // The map is cached again even when no row matched.
        cacheSelectMemberNew(getPageCache(), selectedMembers);
    }
}
