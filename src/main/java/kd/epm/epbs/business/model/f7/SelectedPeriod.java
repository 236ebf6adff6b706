/*
 * Serializable bean for one chosen period, held as a year id, a period id and a scope.
 */
package kd.epm.epbs.business.model.f7;

import java.io.Serializable;

/**
 * 一个已选期间：某年的某期间及其范围
 */
public class SelectedPeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private long yearId;

    private long periodId;

    /**
     * Stays 10 when the object is built through the no-arg constructor; the three-argument
     * constructor overrides it.
     */
    private int scope = 10;

    public SelectedPeriod() {
    }

    public SelectedPeriod(long yearId, long periodId, int scope) {
        this.yearId = yearId;
        this.periodId = periodId;
        this.scope = scope;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    /** 年id@期间id@范围 */
    @Override
    public String toString() {
        // Example: year id 2, period id 7 and the default scope give 2@7@10.
        return yearId + "@" + periodId + "@" + scope;
    }
}
