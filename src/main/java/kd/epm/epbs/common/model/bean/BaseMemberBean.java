/*
 * Holds a period member's start and end positions as year offset, month and day strings. It
 * renders them either as localized text built from the enums, or as a concrete yyyy-MM-dd date by
 * adding the year offset to the digits of a year number.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.DayEnum;
import kd.epm.epbs.common.enums.model.MonthEnum;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;

/**
 * 基础成员：期间成员的起止日期（年为相对财年的偏移，见 PeriodYearEnum）
 */
public class BaseMemberBean implements Serializable {

    /**
     * Year, month and day are stored as raw strings; the text and date methods interpret them.
     */
    private final String startYear;

    private final String startMonth;

    private final String startDay;

    private final String endYear;

    private final String endMonth;

    private final String endDay;

    public BaseMemberBean(DynamicObject member) {
        this.startYear = member.getString("startyear");
        this.startMonth = member.getString("startmonth");
        this.startDay = member.getString("startday");
        this.endYear = member.getString("endyear");
        this.endMonth = member.getString("endmonth");
        this.endDay = member.getString("endday");
    }

    /** 如“本年 1月 1日” */
    public String getStartDate() {
        return text(startYear, startMonth, startDay);
    }

    public String getEndDate() {
        return text(endYear, endMonth, endDay);
    }

    /** 在某一年的日期，如 2024-01-01 */
    public String getStartDate(YearPeriod yearPeriod) {
        return date(yearPeriod, startYear, startMonth, startDay);
    }

    public String getEndDate(YearPeriod yearPeriod) {
        return date(yearPeriod, endYear, endMonth, endDay);
    }

    /**
     * Returns an empty string when any of the three parts does not match an enum entry.
     */
    private static String text(String year, String month, String day) {
        PeriodYearEnum yearEnum = PeriodYearEnum.get(year);
        MonthEnum monthEnum = MonthEnum.get(month);
        DayEnum dayEnum = DayEnum.get(day);
        if (yearEnum == null || monthEnum == null || dayEnum == null) {
            return "";
        }
        return yearEnum.getName().loadKDString() + " " + monthEnum.getBridge().loadKDString() + " " + dayEnum.getBridge().loadKDString();
    }

    private static String date(YearPeriod yearPeriod, String year, String month, String day) {
        // Non-digits are stripped from the year number; for example, "FY2025" gives 2025.
        String digits = yearPeriod.getYearNumber() == null ? "" : yearPeriod.getYearNumber().replaceAll("\\D", "");
        if (digits.isEmpty() || month == null || month.isEmpty() || day == null || day.isEmpty()) {
            return "";
        }
        // An empty year counts as offset 0. With digits 2025, year "1", month "3" and day "5", the
        // result is 2026-03-05. Non-numeric values throw NumberFormatException.
        int offset = year == null || year.isEmpty() ? 0 : Integer.parseInt(year);
        return String.format("%d-%02d-%02d", Integer.parseInt(digits) + offset, Integer.parseInt(month), Integer.parseInt(day));
    }
}
