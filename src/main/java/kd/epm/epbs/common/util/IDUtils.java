package kd.epm.epbs.common.util;

/**
 * id 转换
 */
public class IDUtils {

    /**
     * 转为长整型id；空值或非数字为 0
     */
    public static long toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id == null) {
            return 0L;
        }
        String text = id.toString().trim();
        return text.matches("-?\\d+") ? Long.parseLong(text) : 0L;
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }
}
