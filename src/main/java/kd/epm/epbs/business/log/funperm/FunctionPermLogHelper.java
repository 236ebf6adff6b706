/*
 * Builds and saves rows of the function-permission log entity, and works out which permissions a
 * save added or removed on the user direct-assignment form. newFunctionPermLog fills one row and
 * stamps it with a generated id, the current user as modifier and the current time; newRolePermLog
 * reuses it with the entity, item and union fields left empty. getAfterSaveOrgPermItems reads the
 * selected user's direct permissions for the form's app, grouped by model id.
 * writeUserDirectAssignPermLog compares that map with the JSON snapshot kept in the page cache
 * under BEFORE_SAVE_CACHE and logs both directions through addLogs. It then stores the new
 * snapshot, so each save is compared with the state left by the one before.
 */
package kd.epm.epbs.business.log.funperm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 体系功能权限日志（epbs_functionpermlog）：谁在哪个体系、哪个应用，对哪个用户或角色做了什么授权操作
 */
public class FunctionPermLogHelper {

    /**
     * Entity that log rows are created in and saved to.
     */
    private static final String ENTITY = "epbs_functionpermlog";
    /** 用户直接授权：保存前的体系及权限项（页面缓存） */
    private static final String BEFORE_SAVE_CACHE = "beforeSaveUserOrgsPermItems";

    /**
     * 功能权限日志：体系、被授权的用户（或角色）、业务对象、权限项、是否体系功能、操作、应用
     */
    public static DynamicObject newFunctionPermLog(Long modelId, String userNumber, String userName, String entityName,
                                                   String permItemName, String isUnionPerm, String operation, String appId) {
        // Each call makes a fresh row with its own generated long id.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("id", ID.genLongId());
        log.set("modelid", modelId);
        log.set("usernumber", userNumber);
        log.set("username", userName);
        log.set("entityname", entityName);
        log.set("permitemname", permItemName);
        log.set("isunionperm", isUnionPerm);
        log.set("operation", operation);
        log.set("appnumber", appId);
        // The modifier is loaded as a full bos_user object for the current request's user, one
        // load per log row.
        log.set("modifier", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        log.set("modifytime", TimeServiceHelper.now());
        return log;
    }

    /**
     * 角色分配日志：体系、用户、操作（含角色编码/名称）、应用
     */
    public static DynamicObject newRolePermLog(long modelId, String userNumber, String userName, String operation, String appId) {
        return newFunctionPermLog(modelId, userNumber, userName, "", "", "", operation, appId);
    }

    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        // A null or empty list returns without calling the save service.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 用户直接授权界面所选用户在当前应用（平台按应用id记录）的直接权限：体系id -> 业务对象|权限项
     */
    public static Map<String, List<String>> getAfterSaveOrgPermItems(IFormView view) {
        // A TreeMap keeps the model-id keys in sorted order, so the snapshot serialized later
        // lists them in a stable order.
        Map<String, List<String>> result = new TreeMap<>();
        DynamicObject user = (DynamicObject) view.getModel().getValue("user");
        // With no user selected, the result is an empty map rather than null.
        if (user == null) {
            return result;
        }
        QFilter filter = new QFilter("user", "=", user.getPkValue());
        // The app filter uses the id looked up from the form's app number, because permission rows
        // are recorded per app id.
        filter.and("app", "=", AppMetadataCache.getAppInfoByNumber(view.getFormShowParameter().getAppId()).getId());
        for (DynamicObject perm : QueryServiceHelper.query("perm_userperm", "org,entity,permitem", filter.toArray())) {
            // Each row becomes one "entity|permitem" string under its org key; for example, org
            // 100, entity E and item 7 give 100 -> [E|7].
            result.computeIfAbsent(perm.getString("org"), k -> new ArrayList<>())
                    .add(perm.getString("entity") + "|" + perm.getString("permitem"));
        }
        return result;
    }

    /**
     * 用户直接授权保存后：与保存前的权限比较，新增的记“用户直接授权”，去掉的记“取消用户直接授权”
     */
    @SuppressWarnings("unchecked")
    public static void writeUserDirectAssignPermLog(IFormView view) {
        DynamicObject user = (DynamicObject) view.getModel().getValue("user");
        if (user == null) {
            return;
        }
        // When nothing is cached, before is empty, so every permission found now is logged as
        // added.
        String beforeString = view.getPageCache().get(BEFORE_SAVE_CACHE);
        Map<String, List<String>> before = beforeString == null ? Collections.emptyMap()
                : SerializationUtils.fromJsonString(beforeString, Map.class);
        Map<String, List<String>> after = getAfterSaveOrgPermItems(view);
        String appId = view.getFormShowParameter().getAppId();
        List<DynamicObject> logs = new ArrayList<>();
        // Uses the union of model ids from both snapshots, so a model whose permissions all
        // vanished still gets its removals logged.
        Set<String> models = new HashSet<>(before.keySet());
        models.addAll(after.keySet());
        for (String modelId : models) {
            // added is after minus before, and removed is before minus after; for example, before
            // [E|1, E|2] and after [E|2, E|3] give added [E|3] and removed [E|1].
            List<String> added = new ArrayList<>(after.getOrDefault(modelId, Collections.emptyList()));
            added.removeAll(before.getOrDefault(modelId, Collections.emptyList()));
            List<String> removed = new ArrayList<>(before.getOrDefault(modelId, Collections.emptyList()));
            removed.removeAll(after.getOrDefault(modelId, Collections.emptyList()));
            // Map keys are model ids as strings and are parsed to long for the log's model field.
            addLogs(logs, Long.parseLong(modelId), user, added, FunctionPermLogMultiLangEnum.User_DirectDistribute.getOperateName(), appId);
            addLogs(logs, Long.parseLong(modelId), user, removed, FunctionPermLogMultiLangEnum.User_DelDirectDistribute.getOperateName(), appId);
        }
        // All rows go to the save service in one call after the loop.
        batchInsertFunctionPermLog(logs);
        // The snapshot is replaced only after the logs are saved, so the next save is compared
        // with this state.
        view.getPageCache().put(BEFORE_SAVE_CACHE, SerializationUtils.toJsonString(after));
    }

    private static void addLogs(List<DynamicObject> logs, long modelId, DynamicObject user, List<String> permItems,
                                String operation, String appId) {
        for (String item : permItems) {
            // The limit of 2 splits only at the first '|', leaving the entity number in [0] and
            // the permission item id in [1].
            String[] entityAndItem = item.split("\\|", 2);
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityAndItem[0]);
            // Falls back to the raw entity number when no metadata is found for it.
            String entityName = entityType == null ? entityAndItem[0] : entityType.getDisplayName().getLocaleValue();
            // Runs one query per item to resolve the permission item's name; when no row matches,
            // the id string itself is logged.
            DynamicObject permItem = QueryServiceHelper.queryOne("perm_permitem", "name",
                    new QFilter[]{new QFilter("id", "=", entityAndItem[1])});
            String permItemName = permItem == null ? entityAndItem[1] : permItem.getString("name");
            // The user's number and name come from the selected user object, and the union-perm
            // flag is left empty.
            logs.add(newFunctionPermLog(modelId, user.getString("number"), user.getString("name"), entityName, permItemName,
                    "", operation, appId));
        }
    }
}
