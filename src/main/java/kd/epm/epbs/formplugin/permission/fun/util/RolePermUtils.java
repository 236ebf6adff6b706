/*
 * Static helpers for permission forms, built on the view's page cache: marking a grid row's id as
 * already loaded, building a quoted id list for SQL, and reading a version flag.
 */
package kd.epm.epbs.formplugin.permission.fun.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class RolePermUtils {


    //新增对应的组织或用户默认是服务中有权限的的标记
    public static void isInitHavOrgOrUserFlag(int row, IFormView view, String entityName, String userIdOrModelIdKey, String oldMapCacheKey, String havLoadOldKey) {
        DynamicObject[] orgList = ((EntryGrid)view.getControl(entityName)).getEntryData().getDataEntitys();
        // A row index past the last grid row is ignored, with no change to the cache.
        if (row > orgList.length - 1) {
            return;
        }
        String modelId = orgList[row].getString(userIdOrModelIdKey);
        String oldOrgMapCache = view.getPageCache().get(oldMapCacheKey);
        if (oldOrgMapCache == null) {
            return;
        }
        // Only the keys of the cached JSON map are used; the list values are ignored.
        HashMap<String,List<String>> mapOld = (HashMap) SerializationUtils.fromJsonString(oldOrgMapCache, Map.class);
        Set<String> orgOldSet = mapOld.keySet();
        String havOldOrg = view.getPageCache().get(havLoadOldKey);
        Set<String> havOldOrgSet = SerializationUtils.fromJsonString(havOldOrg, Set.class);
        // The id is added and the set is written back as JSON only when the id is a key in the old
        // map.
        if (orgOldSet.contains(modelId)) {
            havOldOrgSet.add(modelId);
            view.getPageCache().put(havLoadOldKey, SerializationUtils.toJsonString(havOldOrgSet));
        }
    }

    // 获取占位符
    public static String getPlaceholder(Set<String> ids) {
        if (ids.isEmpty()){
            return  "0";
        }
        StringBuilder strId = new StringBuilder();
        for (String id : ids) {
            // 单引号转义，防止拼接的 SQL 被注入
            strId.append('\'').append(String.valueOf(id).replace("'", "''")).append("',");
        }
        return strId.substring(0, strId.length() - 1);
    }


    public static boolean isLatesVersion(IFormView view, String cacheKey) {
        String isLatesVersionNum = view.getPageCache().get(cacheKey);
        // Only the exact cached value "0" gives false; a missing key or any other value gives
        // true.
        if ("0".equals(isLatesVersionNum)) {
            return false;
        }
        return true;
    }

}
