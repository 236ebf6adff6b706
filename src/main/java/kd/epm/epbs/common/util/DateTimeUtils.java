/*
 * Formats dates with a pattern (year to second by default) and computes the last day of a one-year
 * period.
 */
package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is built on each call, so no formatter state is shared between
        // threads; a null date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 开始日期一年后的前一天，即一个整年期间的结束日期
     */
    public static DateBean getPreviousDayOfNextYearSameDay(int year, int month, int day) {
        // Example: a start on the 1st of January ends on the 31st of December of the same year;
        // plusYears moves the 29th of February to the 28th.
        LocalDate end = LocalDate.of(year, month, day).plusYears(1).minusDays(1);
        return new DateBean(end.getYear(), end.getMonthValue(), end.getDayOfMonth());
    }
}
