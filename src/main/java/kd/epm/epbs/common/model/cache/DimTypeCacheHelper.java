/*
 * Hands out the single DimTypeCache held in the common cache under a fixed key, creating and
 * storing an empty one when none is present.
 */
package kd.epm.epbs.common.model.cache;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * 维度类型缓存：存于公共缓存
 */
public class DimTypeCacheHelper {

    private static final String KEY = "epbs_dimtype";

    public static DimTypeCache get() {
        ICache cache = GlobalCacheServiceHelper.getCommonCache();
        DimTypeCache dimTypeCache = (DimTypeCache) cache.getIfPresent(KEY);
        // Check-then-put: concurrent first calls may each store a new instance.
        if (dimTypeCache == null) {
            dimTypeCache = new DimTypeCache();
            cache.put(KEY, dimTypeCache);
        }
        return dimTypeCache;
    }
}
