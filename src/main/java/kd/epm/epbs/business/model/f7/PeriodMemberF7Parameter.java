/*
 * Parameter for the period member picker, extending MemberF7Parameter with a year dimension, a map
 * from list row id to year-period pair, and the selected year-period entries. Passing it to
 * DimensionServiceHelper.addMember opens the period range form instead of the generic one.
 */
package kd.epm.epbs.business.model.f7;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.PeriodTreeBuilder;
import kd.epm.epbs.common.model.bean.YearPeriod;

/**
 * 期间成员F7 的参数：期间维度之外还有年维度；树为年下挂期间（节点 年id@期间id），
 * 列表中每个年与期间的组合有一个id（yearPeriodIdMap）
 */
public class PeriodMemberF7Parameter extends MemberF7Parameter {

    private static final long serialVersionUID = 1L;

    private long yearDimId;

    /**
     * Created empty, so the getter returns a map rather than null until the setter replaces it.
     */
    private Map<Long, YearPeriod> yearPeriodIdMap = new HashMap<>();

    private List<SelectedPeriod> selectedPeriodList;

    /**
     * Returns a PeriodTreeBuilder over the argument after a cast, so the argument must be a
     * PeriodMemberF7Parameter or a ClassCastException follows.
     */
    @Override
    public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new PeriodTreeBuilder((PeriodMemberF7Parameter) f7Parameter);
    }

    public long getYearDimId() {
        return yearDimId;
    }

    public void setYearDimId(long yearDimId) {
        this.yearDimId = yearDimId;
    }

    public Map<Long, YearPeriod> getYearPeriodIdMap() {
        return yearPeriodIdMap;
    }

    public void setYearPeriodIdMap(Map<Long, YearPeriod> yearPeriodIdMap) {
        this.yearPeriodIdMap = yearPeriodIdMap;
    }

    public List<SelectedPeriod> getSelectedPeriodList() {
        return selectedPeriodList;
    }

    public void setSelectedPeriodList(List<SelectedPeriod> selectedPeriodList) {
        this.selectedPeriodList = selectedPeriodList;
    }
}
