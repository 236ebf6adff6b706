/*
 * Value object that pairs a year member id with a period member id and carries the year's number
 * alongside them.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * 年与期间的组合：期间成员在某一年
 */
public class YearPeriod implements Serializable {

    private final long yearId;

    private final long periodId;

    private final String yearNumber;

    public YearPeriod(long yearId, long periodId, String yearNumber) {
        this.yearId = yearId;
        this.periodId = periodId;
        this.yearNumber = yearNumber;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getYearNumber() {
        return yearNumber;
    }
}
