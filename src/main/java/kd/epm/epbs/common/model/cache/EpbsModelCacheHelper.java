/*
 * Looks up the model cache in the common cache, or builds it, under a key made of the prefix and
 * the model id.
 */
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * 体系缓存：存于公共缓存，键为 epbs_model|&lt;体系id&gt;
 */
public class EpbsModelCacheHelper {

    public static final String KEY_PREFIX = "epbs_model|";

    public static EpbsModelCache get(long modelId) {
        // A zero id is treated as no model and returns null without touching the cache.
        if (modelId == 0L) {
            return null;
        }
        ICache cache = GlobalCacheServiceHelper.getCommonCache();
        EpbsModelCache modelCache = (EpbsModelCache) cache.getIfPresent(KEY_PREFIX + modelId);
        if (modelCache == null) {
            // A model that is not found returns null and nothing is stored, so the next call loads
            // it again.
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epbs_model");
            if (model == null) {
                return null;
            }
            modelCache = new EpbsModelCache(model);
            cache.put(KEY_PREFIX + modelId, modelCache);
        }
        return modelCache;
    }

    /** 体系的维度、视图或业务模型变了：下次重新读取 */
    public static void invalidateModelKeyById(long modelId) {
        // Drops the whole model cache, including its cached dimensions, views and business models.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(KEY_PREFIX + modelId);
    }
}
