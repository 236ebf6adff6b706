/*
 * Lenient conversion to long that falls back to 0.
 */
package kd.epm.epdm.common.util;

/**
 * Long 转换工具
 */
public class LongUtil {

    /** 转为 long：空值或非数字（如树的 "root" 节点）为 0 */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        // A Double 3.9 truncates to 3 above, " 42 " parses to 42, and "3.5" or "root" fail to
        // parse and give 0.
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
