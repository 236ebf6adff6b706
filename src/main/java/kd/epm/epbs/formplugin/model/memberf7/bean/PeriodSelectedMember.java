/*
 * Period selection that also carries its owning year. Its year fields are filled in one step by
 * initYear from a cached MemberBean, or one by one by the range tree picker. The getYearPeriod
 * methods join year and period values by plain string concatenation. of and loadMember only narrow
 * the return type so calls can be chained.
 */
package kd.epm.epbs.formplugin.model.memberf7.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;

import org.jetbrains.annotations.NotNull;

/**
 * 用于保存年、期间下面的成员，必须具备年、期间的内容
 */
public class PeriodSelectedMember extends EpbsSelectedMember {
    // 所属年
    private long yearId;
    private String yearNumber;
    private String yearName;
    private String yearShowNumber;

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getYearName() {
        return yearName;
    }

    public void setYearName(String yearName) {
        this.yearName = yearName;
    }

    public String getYearShowNumber() {
        return yearShowNumber;
    }

    public void setYearShowNumber(String yearShowNumber) {
        this.yearShowNumber = yearShowNumber;
    }

    @Override
    public PeriodSelectedMember of(@NotNull DynamicObject object, @NotNull String type) {
        super.of(object, type);
        return this;
    }

    @Override
    public PeriodSelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Parameter) {
        // Returns this even when the parent class found no record and returned null, so the period
        // fields may be unset.
        super.loadMember(id, type, f7Parameter);
        return this;
    }

    /**
     * Copies the year's id, number, show number and localized name from the cached member.
     */
    public void initYear(MemberBean yearMember) {
        setYearId(yearMember.getId());
        setYearNumber(yearMember.getNumber());
        setYearShowNumber(yearMember.getShowNumber());
        setYearName(yearMember.getNameString());
    }

    /**
     * The year fields must be set first; year number "Y1" and period number "P01" give "Y1P01".
     */
    public String getYearPeriodNumber() {
        return yearNumber + getNumber();
    }

    public String getYearPeriodShowNumber() {
        return yearShowNumber + getShowNumber();
    }

    public String getYearPeriodName() {
        return yearName + getName();
    }


}
