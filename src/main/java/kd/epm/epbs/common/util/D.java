/*
 * Null-tolerant conversions of loosely typed values to String, long, int, boolean and Timestamp;
 * long and int go through IDUtils.toLong.
 */
package kd.epm.epbs.common.util;

/**
 * 取值转换：空值安全的字符串、长整型、布尔
 */
public class D {

    /** 字符串；null 或空串为 null */
    public static String s(Object o) {
        if (o == null) {
            return null;
        }
        String s = o.toString();
        return s.isEmpty() ? null : s;
    }

    /** 长整型；null 或非数字为 0 */
    public static long l(Object o) {
        return IDUtils.toLong(o);
    }

    /** 布尔；Boolean、"true"、"1" 为真 */
    public static boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        // Example: Boolean.TRUE, 2, " TRUE " and "1" give true; "yes", "0" and null give false.
        return o != null && ("true".equalsIgnoreCase(o.toString().trim()) || "1".equals(o.toString().trim()));
    }

    /** 整型；null 或非数字为 0 */
    public static int i(Object o) {
        // The long is cast, so values outside the int range wrap: "4294967297" gives 1.
        return (int) IDUtils.toLong(o);
    }

    /** 时间；Date、毫秒数或 "yyyy-MM-dd HH:mm:ss" 文本，空为 null */
    public static java.sql.Timestamp t(Object o) {
        if (o instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) o).getTime());
        }
        if (o instanceof Number) {
            return new java.sql.Timestamp(((Number) o).longValue());
        }
        String s = s(o);
        // Ten-character text is taken as yyyy-MM-dd and gets 00:00:00 appended; any other text
        // goes to Timestamp.valueOf, which throws IllegalArgumentException unless it is yyyy-mm-dd
        // hh:mm:ss[.f...].
        return s == null ? null : java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }
}
