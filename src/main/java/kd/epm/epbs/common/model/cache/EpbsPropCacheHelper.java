/*
 * Clears cached property values for a dimension by removing every common-cache key that starts
 * with the prefix plus the dimension id.
 */
package kd.epm.epbs.common.model.cache;

import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * 成员自定义属性值的缓存：存于公共缓存，键以 epbs_prop|&lt;维度id&gt; 开头
 */
public class EpbsPropCacheHelper {

    private static final String KEY_PREFIX = "epbs_prop|";

    /** 维度成员的属性值变了：下次重新读取 */
    public static void invalidate(long dimensionId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(KEY_PREFIX + dimensionId);
    }
}
