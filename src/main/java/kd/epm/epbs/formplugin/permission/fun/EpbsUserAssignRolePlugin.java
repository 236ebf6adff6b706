/*
 * Records role assignment and removal logs for a user on a form whose entry grid list_org holds
 * one row per system (dim_identity), each with a nested list_role subentry. After data binding,
 * and again when the user field changes, a snapshot is stored as JSON in the page cache: system id
 * to role ids, and role id to role number and name. On save, writePermLogs compares the current
 * grid with that snapshot and builds one log object per added or removed role. It batch inserts
 * them and refreshes the snapshot, so the next save compares against what was just saved. Save and
 * the batch tab both require at least one selected system row.
 */
package kd.epm.epbs.formplugin.permission.fun;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.epm.epbs.business.log.funperm.FunctionPermLogHelper;
import kd.epm.epbs.business.log.funperm.FunctionPermLogMultiLangEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 系统分配角色插件
 *
 */
public class EpbsUserAssignRolePlugin extends AbstractBaseListPlugin implements ItemClickListener, CommonPermService {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(EpbsUserAssignRolePlugin.class);
    // 修改之前的系统ID和角色ID的映射
    private static String OldOrgMapCache = "oldOrgMapCache";

    // 修改之前的角色ID和角色编码、名称的映射
    private static String OldRoleMapCache = "oldRoleMapCache";

    // 未勾选角色
    private static String isHavNotTrue = "isHavNotTrue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // On the epm_roleorguser form the checks and log writing run from the save toolbar button;
        // on other forms they run when a tab of tab_assign_roleperm is clicked, which is why
        // itemClick accepts both keys.
        if(!"epm_roleorguser".equals(this.getView().getEntityId())){
            Tab tab = this.getControl("tab_assign_roleperm");
            tab.addItemClickListener(this);
        }else {
            this.addItemClickListeners("baritem_save");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(false, new String[]{"user"});
        getPageCache().put("CustomFilter_DimObjIds", (String) getView().getFormShowParameter().getCustomParam("CustomFilter_DimObjIds"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Both the batch tab and save need at least one system row in list_org and at least one of
        // them selected; an empty grid or no selection stops the click with a business exception,
        // so no logs are written.
        if("tabpage_assign_role_batch".equals(itemKey) || "baritem_save".equals(itemKey)){
            DynamicObjectCollection list_org = this.getModel().getEntryEntity("list_org");
            if(CollectionUtils.isEmpty(list_org)){
                throw new KDBizException(ResManager.loadKDString("请选择体系", "EpbsUserAssignRolePlugin_1", "epm-epbs-formplugin"));
            }

            EntryGrid orglist = this.getControl("list_org");
            int[] selectRows = orglist.getSelectRows();
            if(selectRows.length == 0){
                throw new KDBizException(ResManager.loadKDString("请选择体系", "EpbsUserAssignRolePlugin_1", "epm-epbs-formplugin"));
            }
        }

        // Logging runs only after the checks above pass.
        if("baritem_save".equals(evt.getItemKey())){

            // 写入角色系统分配日志
            writePermLogs();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Takes the baseline snapshot; setPermCache does nothing if a snapshot is already cached,
        // so a rebind keeps the earlier baseline.
        setPermCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // A new user has a different set of assigned roles, so the old snapshot is dropped first;
        // without the clear, setPermCache would keep the previous user's baseline and the next
        // save would log differences against it.
        if ("user".equals(fieldName)) {
            clearPermCache();
            setPermCache();
        }
    }

    /**
     * Both entries are removed together; the next setPermCache call rebuilds them from the model.
     */
    private void clearPermCache() {
        getPageCache().remove(OldOrgMapCache);
        getPageCache().remove(OldRoleMapCache);
    }

    /**
     * The role name map is kept because removed roles are no longer in the grid when logs are
     * written. Only the presence of the system map is checked, so both entries must be cleared
     * together.
     */
    private void setPermCache() {
        // init old cache
        if (getPageCache().get(OldOrgMapCache) == null) {
            HashMap<String, Map<String, String>> initRolesMapCache = new HashMap<>();
            HashMap<String, List<String>> initModelAndRoleMapCache = new HashMap<>();
            this.getModel().getEntryEntity("list_org").forEach(v -> {
                String modelId = v.getString("dim_identity");
                DynamicObjectCollection dt = (DynamicObjectCollection)v.get("list_role");
                List<String> roleIds = new ArrayList<>(dt.size());
                for (DynamicObject d : dt) {
                    roleIds.add(d.getString("role_identity"));
                    Map<String, String> role = new HashMap<>(2);
                    role.put("number",d.getString("role_number.number"));
                    role.put("name",d.getString("role_number.name"));
                    // A role appearing under several systems keeps one entry, the last one read.
                    initRolesMapCache.put(d.getString("role_identity"),role);
                }
                initModelAndRoleMapCache.put(modelId, roleIds);
            });
            getPageCache().put(OldOrgMapCache, SerializationUtils.toJsonString(initModelAndRoleMapCache));
            getPageCache().put(OldRoleMapCache, SerializationUtils.toJsonString(initRolesMapCache));
        }
    }

    /**
     * Rebuilds the system-to-role-ids map from the grid as it is now, with fresh lists, unlike the
     * lists in mapNew, which writePermLogs changes in place.
     */
    private Map<String, List<String>> getCurrentMap() {
        HashMap<String, List<String>> map = new HashMap<>();
        this.getModel().getEntryEntity("list_org").forEach(v -> {
            String modelId = v.getString("dim_identity");
            DynamicObjectCollection dt = (DynamicObjectCollection)v.get("list_role");
            List<String> roleIds = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                roleIds.add(d.getString("role_identity"));
            }
            map.put(modelId, roleIds);
        });
        return map;
    }

    /**
     * 写入角色系统分配日志
     */
    protected void writePermLogs() {
        // The user must be set; its number and name go into every log entry.
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");

        String usernumber = user.getString("number");
        String username = user.getString("name");

        // 当前用户所拥有的角色ID列表(新的)
        HashMap<String, DynamicObject> newUsersMap = new HashMap<>();
        HashMap<String, List<String>> mapNew = new HashMap<>();
        this.getModel().getEntryEntity("list_org").forEach(v ->
                {
                    String modelId1 = v.getString("dim_identity");
                    DynamicObjectCollection roleDC = (DynamicObjectCollection)v.get("list_role");
                    List<String> userIds = new ArrayList<>(roleDC.size());
                    for (DynamicObject role : roleDC) {
                        userIds.add(role.getString("role_identity"));
                        // role_number holds the role object, kept so added roles can be logged
                        // with its number and name.
                        newUsersMap.put(role.getString("role_identity"),(DynamicObject)role.get("role_number"));
                    }
                    mapNew.put(modelId1, userIds);
                }
        );
        // 当前用户所拥有的角色ID列表(旧的)
        String oldOrgMapCache = getPageCache().get(OldOrgMapCache);
        // The snapshot must already exist, created by afterBindData or a user change; both maps
        // are read back from JSON with raw casts.
        HashMap<String, List<String>> mapOld = (HashMap) SerializationUtils.fromJsonString(oldOrgMapCache, Map.class);
        // 旧的所有角色ID-NAME对应表
        String oldRoleMapCache = getPageCache().get(OldRoleMapCache);
        HashMap<String, Map<String ,String>> mapOldRole = (HashMap) SerializationUtils.fromJsonString(oldRoleMapCache, Map.class);

        Set<String> oldModelIds = mapOld.keySet();

        Set<String> currentModelIds = mapNew.keySet();
        Set<Map.Entry<String, List<String>>> currentModleEntries = mapNew.entrySet();

        // 日志记录
        ArrayList<DynamicObject> logs = new ArrayList<DynamicObject>();

        if (mapNew.size() > 0) {
            for(Map.Entry<String, List<String>> entry:currentModleEntries) {
                String modelId = entry.getKey();
                // System ids must be numeric strings, or parseLong throws NumberFormatException.
                Long modelID = Long.parseLong(modelId);
                List<String> currentRoleIds = entry.getValue();
                // 如果、勾选之后的roleId个数为0,直接退出
                if (currentRoleIds.size() == 0) {
                    getPageCache().put(isHavNotTrue, "1");
                    break;
                }

                // For a system with old roles [1, 2] and current roles [2, 3], the step below
                // leaves [3] as added, and old minus a fresh copy of current leaves [1] as
                // removed.
                if (oldModelIds.contains(modelId)) {
                    List<String> oldRoleIds = mapOld.get(modelId); // 旧的

                    // 新增
                    currentRoleIds.removeAll(oldRoleIds);
                    if (currentRoleIds.size() > 0) {

                        setNewAddLogs(logs, modelID, currentRoleIds, newUsersMap, usernumber, username);
                    }

                    // 删除
                    Map<String, List<String>> currentMap = getCurrentMap();
                    List<String> userIdsNewTemp = currentMap.get(modelId);
                    oldRoleIds.removeAll(userIdsNewTemp);
                    if (oldRoleIds.size() > 0) {

                        setDelLogs(logs, modelID, oldRoleIds, mapOldRole, usernumber, username);
                    }

                } else {

                    // A system absent from the snapshot has all its roles logged as added.
                    setNewAddLogs(logs, modelID, currentRoleIds, newUsersMap, usernumber, username);
                }
            }
        }

        // oldModelIds is the key set of mapOld, so this also drops those systems from mapOld; the
        // keys left are systems no longer in the grid, and all their old roles are logged as
        // removed.
        oldModelIds.removeAll(currentModelIds);
        // 全部撤销时，走这个分支
        if (oldModelIds.size() > 0) {
            for(String oldModel:oldModelIds){
               List<String> roleIds = mapOld.get(oldModel);
                setDelLogs(logs, Long.parseLong(oldModel), roleIds, mapOldRole, usernumber, username);
            }
        }

        // 如果集合非空，并且没有体系的角色被全部取消，则可以进入角色分配日志写的操作
        if ((!logs.isEmpty()) && getPageCache().get(isHavNotTrue) == null) {
            try {

                // 批量保存数据库
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);

                // 清缓存
                clearPermCache();
                setPermCache();
            } catch (KDException e) {
                log.error(e);
            }
        }
        // The flag is cleared on every call so it only affects this save.
        getPageCache().remove(isHavNotTrue);
    }

    /**
     * Each role id must be a key of newUsersMap, which holds every role in the current grid; the
     * log text is the distribute operation name plus the role's number and name.
     */
    private void setNewAddLogs(ArrayList<DynamicObject> logs, Long modelId, List<String> currentRoleIds,
                               HashMap<String, DynamicObject> newUsersMap, String usernumber, String username){
        String appId = this.getView().getFormShowParameter().getAppId();
        for (String roleId : currentRoleIds) {
            DynamicObject role = newUsersMap.get(roleId);
            String role_number = role.getString("number");
            String role_name = role.getString("name");
            String memgerInfo = memgerRoleInfo(role_number, role_name);
            DynamicObject log1 = FunctionPermLogHelper.newRolePermLog(modelId, usernumber, username,
                    FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName() + memgerInfo,appId);
            logs.add(log1);
        }

    }

    private void setDelLogs(ArrayList<DynamicObject> logs, Long modelId, List<String> oldRoleIds,
                            HashMap<String, Map<String ,String>> mapOldRole, String usernumber, String username){
        String appId = this.getView().getFormShowParameter().getAppId();
        for (String roleId : oldRoleIds) {
            // Removed roles come from the snapshot's role map, since they are no longer in the
            // grid; nested entries read back from JSON are cast to LinkedHashMap.
            LinkedHashMap<String,String> userItems = (LinkedHashMap<String, String>)mapOldRole.get(roleId);
            String role_number = userItems.get("number");
            String role_name = userItems.get("name");
            String memgerInfo = memgerRoleInfo(role_number, role_name);
            DynamicObject log1 = FunctionPermLogHelper.newRolePermLog(modelId, usernumber, username,
                    FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName() + memgerInfo, appId);
            logs.add(log1);
        }
    }

    private String memgerRoleInfo(String role_number, String role_name){
        // If either value is null the suffix is empty; number R01 and name Admin give (R01/Admin).
        if (role_name != null && role_number != null) {
            return "(" + role_number + "/" + role_name + ")";
        }
        return "";
    }
}
