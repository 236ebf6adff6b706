/*
 * Reads parameter values of epbs_preset_param for a model, caching parsed values in the common
 * cache under number|modelId. queryParamSetting checks the cache, loads the parameter, picks its
 * text with queryParamString and parses that text by the parameter's data type. invalidate drops
 * every model's entry for a number after a save.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * 参数设置的读取：按模型取参数值，缓存在公共缓存中（键：参数编码|模型id）
 */
public class ParamSettingService {

    public static final String ENTITY = "epbs_preset_param";

    /**
     * 参数值：隔离参数取模型的设置，否则取全局设置（模型0），都没有时取默认值；按参数的数据类型转换
     */
    public static Object queryParamSetting(long modelId, String number) {
        String key = cacheKey(number, modelId);
        Object cached = GlobalCacheServiceHelper.getCommonCache().getIfPresent(key);
        // A cached value is returned without rechecking the database until invalidate runs.
        if (cached != null) {
            return cached;
        }
        DynamicObject param = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,type,isolate,defaultparams,entryentity",
                new QFilter("number", "=", number).toArray());
        // Unknown numbers return null and are not cached.
        if (param == null) {
            return null;
        }
        Object value = PsDataTypeEnum.getByIndex(param.getInt("type")).parse(queryParamString(param, modelId));
        // Null results are not cached, so they are looked up again on each call.
        if (value != null) {
            GlobalCacheServiceHelper.getCommonCache().put(key, value);
        }
        return value;
    }

    /** 参数保存的字符串值 */
    public static String queryParamString(DynamicObject param, long modelId) {
        // The row with model_id 0 is the global setting.
        Optional<DynamicObject> global = param.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("model_id") == 0L).findFirst();
        Optional<DynamicObject> model = param.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("model_id") == modelId).findFirst();
        // For an isolated parameter with rows for models 0 and 42, model 42 reads row 42 and model
        // 7 falls back to row 0; a non-isolated parameter reads row 0 even when row 42 exists, and
        // with no row 0 the default text is used.
        if (param.getBoolean("isolate") && model.isPresent()) {
            return model.get().getString("params");
        }
        return global.isPresent() ? global.get().getString("params") : param.getString("defaultparams");
    }

    public static String cacheKey(String number, long modelId) {
        // Non-isolated parameters still get one entry per requested model id, each holding the
        // global value.
        return number + "|" + modelId;
    }

    /** 参数的所有缓存失效 */
    public static void invalidate(String number) {
        // The trailing | keeps invalidating number p1 from also clearing entries of p10.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(number + "|");
    }
}
