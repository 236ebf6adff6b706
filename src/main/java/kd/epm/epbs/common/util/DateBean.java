/*
 * Immutable year, month and day triple returned by DateTimeUtils' period end-date calculation; the
 * values are not range-checked.
 */
package kd.epm.epbs.common.util;

/**
 * 年、月、日
 */
public class DateBean {

    private final int year;

    private final int month;

    private final int day;

    public DateBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
