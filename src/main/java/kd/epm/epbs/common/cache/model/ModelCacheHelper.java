/*
 * Reads a model's data from the per-model cache that EpbsModelCacheHelper keeps.
 */
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 体系：取自体系缓存
 */
public class ModelCacheHelper {

    public static ModelBean getModel(long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // Null when the model has no cache entry.
        return modelCache == null ? null : modelCache.getModel();
    }

    public static String getModelName(long modelId) {
        ModelBean model = getModel(modelId);
        // Falls back to an empty string, not null, when the model is not cached.
        return model == null ? "" : model.getName();
    }
}
