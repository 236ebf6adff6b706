/*
 * Looks up the member cache for a dimension in the common cache, or builds it.
 */
package kd.epm.epbs.common.model.cache;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 维度成员缓存：存于公共缓存，键为 epbs_member|&lt;维度id&gt;
 */
public class EpbsMemberCacheHelper {

    private static final String KEY_PREFIX = "epbs_member|";

    /**
     * The key holds only the dimension id; modelId is used only on a miss, to find the dimension
     * type through the model cache. When the model, the dimension or its type cannot be found,
     * null is returned and nothing is stored.
     */
    public static EpbsMemberCache get(long modelId, long dimensionId) {
        ICache cache = GlobalCacheServiceHelper.getCommonCache();
        EpbsMemberCache memberCache = (EpbsMemberCache) cache.getIfPresent(KEY_PREFIX + dimensionId);
        if (memberCache == null) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            DimTypeBean dimType = modelCache == null ? null : modelCache.getDimTypeByDimensionId(dimensionId);
            if (dimType == null) {
                return null;
            }
            memberCache = new EpbsMemberCache(dimType, dimensionId);
            cache.put(KEY_PREFIX + dimensionId, memberCache);
        }
        return memberCache;
    }

    /** 维度的成员变了：下次重新读取 */
    public static void invalidate(long dimensionId) {
        // Drops the entry so that the next get rebuilds it from the database.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(KEY_PREFIX + dimensionId);
    }
}
