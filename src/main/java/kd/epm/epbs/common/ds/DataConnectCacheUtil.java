/*
 * Resolves and caches the connection settings of the datasource a model points to.
 * getDataSourceByModel loads the model, follows its datasource field and builds a DatasourceModel
 * with decrypted user name and password once per datasource id; checkDataSource and
 * clearDataSourceCache remove entries so that the next lookup reloads them.
 */
package kd.epm.epbs.common.ds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.EncryptUtils;

/**
 * 数据源连接缓存：体系所用数据源（epbs_model.datasource）的连接，按数据源缓存
 */
public class DataConnectCacheUtil {

    /** 数据源id -> 连接 */
    private static final Map<Object, DatasourceModel> CACHE = new ConcurrentHashMap<>();

    /** 体系所用数据源的连接 */
    public static DatasourceModel getDataSourceByModel(Long modelId) {
        // The model is loaded again on every call and only the datasource settings are cached, so
        // pointing a model at another datasource takes effect on the next call.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epbs_model");
        DynamicObject datasource = model == null ? null : model.getDynamicObject("datasource");
        if (datasource == null) {
            throw new KDBizException(ResManager.loadKDString("体系未配置数据源。", "DataConnectCacheUtil_1", "epm-epbs-common"));
        }
        return CACHE.computeIfAbsent(datasource.getPkValue(), id -> {
            DynamicObject ds = BusinessDataServiceHelper.loadSingle(id, "epbs_datasource");
            return new DatasourceModel(ds.getString("dataconnect"), EncryptUtils.aesDecrypt(ds.getString("username")),
                    EncryptUtils.aesDecrypt(ds.getString("password")));
        });
    }

    /** 校验数据源仍存在，并丢弃其缓存的连接 */
    public static void checkDataSource(String number) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle("epbs_datasource", "id", new QFilter[]{new QFilter("number", "=", number)});
        if (ds == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源%s不存在。", "DataConnectCacheUtil_2", "epm-epbs-common"), number));
        }
        // Removing the entry by primary key makes the next getDataSourceByModel read the
        // datasource and decrypt its credentials again.
        CACHE.remove(ds.getPkValue());
    }

    public static void clearDataSourceCache(List<Object> ids) {
        ids.forEach(CACHE::remove);
    }
}
