/*
 * Converts ids of mixed types to long, treating null, 0 and non-numeric text as the same empty id,
 * and builds comparisons and sets on top of that.
 */
package kd.epm.epbs.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * id 转换
 */
public class IDUtils {

    /**
     * 转为长整型id；空值或非数字为 0
     */
    public static long toLong(Object id) {
        if (id instanceof Number) {
            // longValue truncates, so 12.9 gives 12.
            return ((Number) id).longValue();
        }
        if (id == null) {
            return 0L;
        }
        String text = id.toString().trim();
        // Only an optional minus sign followed by digits parses after trimming; "12.0" or "1e3"
        // give 0, and digit strings beyond the long range throw NumberFormatException.
        return text.matches("-?\\d+") ? Long.parseLong(text) : 0L;
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /** id 的文本；空值为 null */
    public static String toString(Object id) {
        return id == null ? null : id.toString();
    }

    /** 文本 id 集合转为长整型 id 集合 */
    public static Set<Long> toLongs(Collection<String> ids) {
        Set<Long> result = new LinkedHashSet<>();
        if (ids != null) {
            // All invalid ids become 0, so several bad inputs leave a single 0 entry; insertion
            // order is kept.
            ids.forEach(id -> result.add(toLong(id)));
        }
        return result;
    }

    /** 两个id是否相同（按长整型比较） */
    public static boolean equals(Object id1, Object id2) {
        // Compares by numeric value, so "12", 12L and 12 are equal, and null, 0 and "abc" are all
        // equal to one another.
        return toLong(id1) == toLong(id2);
    }

    /** 转为长整型id；基础资料取其主键 */
    public static long toLong2(Object id) {
        // A data object is replaced by its primary key before conversion.
        return toLong(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
    }
}
