/*
 * Records audit logs for changes to which users hold a role in each organisation row of the form.
 * When data is bound, or the role changes, it saves a JSON snapshot of the current assignments in
 * the page cache: organisation to user ids, user id to number and name, and the organisations that
 * had users. When the save toolbar item is clicked, it rebuilds the current assignments from the
 * model and compares them with that snapshot. It logs each added user as a distribution and each
 * removed user as a revocation. After a successful insert it takes a fresh snapshot, so the next
 * save compares against what was just saved.
 */
package kd.epm.epbs.formplugin.permission.fun;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.log.funperm.FunctionPermLogHelper;
import kd.epm.epbs.business.log.funperm.FunctionPermLogMultiLangEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.formplugin.permission.fun.util.RolePermUtils;

/**
 * Row clicks on the organisation grid pass each selected row to RolePermUtils together with the
 * cache keys below, so that helper can read and update the same snapshot this class builds.
 */
public class PermUserAssignRolePlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(PermUserAssignRolePlugin.class);
    /**
     * Key for the JSON map of organisation id to the list of user ids recorded at snapshot time.
     */
    private final String OldOrgMapCache = "oldOrgMapCache";
    /**
     * Key for the JSON map of user id to its "number" and "name", used to label revocation logs
     * after the user has left the model.
     */
    private final String OldUseMapCache = "oldUseMapCache";
    /**
     * Key for the JSON set of organisation ids whose user list was non-empty at snapshot time.
     */
    private final String HavOldOrgAndUserSetCache = "havOldOrgAndUserSetCache";
    private final String MODEL_ID = "org_id_temp";
    private final String USER_LIST = "userlist";
    private final String ORG_LIST = "orglist";
    /**
     * Set to "1" while a save finds an organisation with no users; while it is present no logs are
     * inserted, and it is removed at the end of every save.
     */
    private final String isHavNotTrue = "isHavNotTrue";
    /**
     * Set to "0" on each snapshot and to "1" if any organisation row had an empty user list;
     * RolePermUtils.isLatesVersion reads it through this key.
     */
    private final String isLatesVersion = "isLatesVersion";
    /**
     * Key of the user grid control; its row clicks are registered, but entryRowClick only acts on
     * the organisation grid.
     */
    private final String USER = "userlist_visiable";


    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = (EntryGrid) this.getControl("orglist");
        entryGrid.addRowClickListener(this);
        EntryGrid userGrid = (EntryGrid) this.getControl(this.USER);
        userGrid.addRowClickListener(this);
        itemClickListeners();
    }

    private void itemClickListeners() {
        Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(this);

        Toolbar userToolBar = this.getControl("toolbar_user");
        userToolBar.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the caller's custom parameter into the page cache under the same key.
        this.getView().getPageCache().put("CustomFilter_DimObjIds", (String) this.getView().getFormShowParameter().getCustomParam("CustomFilter_DimObjIds"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_save".equals(evt.getItemKey())) {
            writePermLogs();
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Takes the baseline snapshot once the model holds the loaded assignments; setPermCache
        // skips this if a snapshot already exists.
        setPermCache();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("role_number".equals(e.getProperty().getName())) {
            // A different role means different stored assignments, so the old snapshot is dropped
            // before a new one is taken; otherwise the save would diff against the previous role's
            // users.
            this.clearPermCache();
            this.setPermCache();
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reads the selection of the organisation grid even when the click came from the user
        // grid; the key check below limits the work to clicks on the organisation grid.
        int[] selectedRows = ((EntryGrid) this.getView().getControl("orglist")).getEntryState()
                .getSelectedRows();
        EntryGrid source = (EntryGrid) evt.getSource();
        String entryKey = source.getEntryKey();
        if (ORG_LIST.equals(entryKey)) {
            for (int selectedRow : selectedRows) {
                RolePermUtils.isInitHavOrgOrUserFlag(selectedRow, this.getView(), ORG_LIST, MODEL_ID,
                        OldOrgMapCache, HavOldOrgAndUserSetCache);
            }
        }
    }

    private void clearPermCache() {
        this.getPageCache().remove(OldOrgMapCache);
        this.getPageCache().remove(OldUseMapCache);
        this.getPageCache().remove(HavOldOrgAndUserSetCache);
        this.getPageCache().put(isLatesVersion, "0");
    }


    private void setPermCache() {
        this.getPageCache().put(isLatesVersion, "0");
        // Builds the snapshot only when none exists, so repeated binds keep the first baseline
        // until clearPermCache removes it.
        if (this.getPageCache().get(OldOrgMapCache) == null) {
            Map<String, Map<String, String>> initUsersMapCache = new HashMap<>(12);
            Map<String, List<String>> initModelAndUserMapCache = new HashMap<>(12);
            Set<String> havLoadOrgsSet = new HashSet<>(12);
            this.getModel().getEntryEntity(ORG_LIST).stream().forEach(v -> {
                String modelId = v.getString(MODEL_ID);
                DynamicObjectCollection dt = (DynamicObjectCollection) v.get(USER_LIST);
                List<String> userIds = new ArrayList<>(dt.size());
                for (DynamicObject d : dt) {
                    // A user in several organisations is stored once in the user map, because the
                    // last put for the same id wins.
                    userIds.add(d.getString("user.id"));
                    Map<String, String> user = new HashMap<>(2);
                    user.put("number", d.getString("user.number"));
                    user.put("name", d.getString("user.name"));
                    initUsersMapCache.put(d.getString("user.id"), user);
                }
                initModelAndUserMapCache.put(modelId, userIds);
                // Any organisation with an empty list marks the snapshot as "1", whatever the
                // other rows hold.
                if (userIds.size() == 0) {
                    this.getPageCache().put(isLatesVersion, "1");
                } else {
                    havLoadOrgsSet.add(modelId);
                }
            });
            this.getPageCache().put(OldOrgMapCache, SerializationUtils.toJsonString(initModelAndUserMapCache));
            this.getPageCache().put(OldUseMapCache, SerializationUtils.toJsonString(initUsersMapCache));
            this.getPageCache().put(HavOldOrgAndUserSetCache, SerializationUtils.toJsonString(havLoadOrgsSet));
        }
    }


    private void writePermLogs() {
        DynamicObject roleObject = (DynamicObject) this.getModel().getValue("role_number");
        String role_number = roleObject.getString("number");
        String role_name = roleObject.getString("name");
        // The two statements wrap the role label in parentheses; for example number R01 and name
        // Admin give "(R01/Admin)", which is appended to each log's operation name.
        String memgerInfo = role_number + "/" + role_name + ")";
        memgerInfo = "(" + memgerInfo;
        Map<String, DynamicObject> newUsersMap = new HashMap<>(12);
        Map<String, List<String>> mapNew = new HashMap<>(12);

        this.getModel().getEntryEntity(ORG_LIST).stream().forEach(v -> {
            String modelId = v.getString(MODEL_ID);
            DynamicObjectCollection dt = (DynamicObjectCollection) v.get(USER_LIST);
            List<String> userIds = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                userIds.add(d.getString("user.id"));
                // Keeps the user object itself so added users can be logged with their current
                // number and name.
                newUsersMap.put(d.getString("user.id"), (DynamicObject) d.get("user"));
            }
            mapNew.put(modelId, userIds);
        });

        String oldOrgMapCache = this.getPageCache().get(OldOrgMapCache);
        Map<String, List<String>> mapOld = SerializationUtils.fromJsonString(oldOrgMapCache, Map.class);
        boolean latesVersion = RolePermUtils.isLatesVersion(this.getView(), isLatesVersion);
        Map<String, LinkedHashMap<String, String>> mapOldUser = new HashMap<>(12);
        Set<String> oldHavOrgSet = new HashSet<>(12);
        if (latesVersion) {
            mapOldUser = new HashMap<>();
            String havOldOrg = this.getPageCache().get(HavOldOrgAndUserSetCache);
            oldHavOrgSet = SerializationUtils.fromJsonString(havOldOrg, Set.class);
            // Appends the stored database assignments for organisations that had users into
            // mapOld's lists and fills mapOldUser, so the old lists may now contain the same id
            // twice.
            getSelectRowOrgUsers(oldHavOrgSet, mapOld, mapOldUser);
        } else {
            String oldUserLists = this.getPageCache().get(OldUseMapCache);
            mapOldUser = SerializationUtils.fromJsonString(oldUserLists, Map.class);
        }
        Set<String> oldModels = mapOld.keySet();
        Set<String> newModels = mapNew.keySet();
        Set<Map.Entry<String, List<String>>> currentModleEntries = mapNew.entrySet();
        List<DynamicObject> logs = new ArrayList<>(12);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        if (mapNew.size() > 0) {
            for (Map.Entry<String, List<String>> entry : currentModleEntries) {
                String modelId = entry.getKey();
                // In that mode, organisations that had no users at snapshot time are skipped
                // entirely, so they produce no logs.
                if (latesVersion && oldModels.contains(modelId) && !oldHavOrgSet.contains(modelId)) {
                    continue;
                }
                List<String> userIdsNew = entry.getValue();
                // One organisation left with no users stops the loop and sets the flag that blocks
                // inserting any log for this save.
                if (userIdsNew.size() == 0) {
                    this.getPageCache().put(isHavNotTrue, "1");
                    break;
                }
                if (oldModels.contains(modelId)) {

                    List<String> userIdsOld = mapOld.get(modelId);
                    // removeAll changes the list held in mapNew, leaving only added users; for
                    // example, old [u1,u2] and new [u2,u3] leave [u3], which is logged as a
                    // distribution.
                    userIdsNew.removeAll(userIdsOld);
                    if (userIdsNew.size() > 0) {
                        for (String dn : userIdsNew) {
                            DynamicObject user = newUsersMap.get(dn);
                            String usernumber = user.getString("number");
                            String username = user.getString("name");
                            long modelid = Long.parseLong(modelId);
                            DynamicObject log = FunctionPermLogHelper.newRolePermLog(modelid, usernumber, username,
                                    FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName() + memgerInfo, appId);
                            logs.add(log);
                        }
                    }
                    // 新和老比较
                    Map<String, List<String>> currentMap = getCurrentMap();
                    // The list in mapNew was just reduced, so the complete current list is read
                    // again from the model before revocations are worked out.
                    List<String> userIdsNewTemp = currentMap.get(modelId);
                    // What remains are removed users; with the example above, [u1,u2] minus
                    // [u2,u3] leaves [u1], logged as a revocation.
                    userIdsOld.removeAll(userIdsNewTemp);
                    if (userIdsOld.size() > 0) {
                        // Removes repeats that can come from merging database rows into the cached
                        // lists.
                        userIdsOld = userIdsOld.stream().distinct().collect(Collectors.toList());
                        for (String delt : userIdsOld) {
                            LinkedHashMap<String, String> userItems = mapOldUser.get(delt);
                            String userNumber = userItems.get("number");
                            String userName = userItems.get("name");
                            Long.parseLong(modelId);
                            DynamicObject log = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId), userNumber, userName,
                                    FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName() + memgerInfo, appId);
                            logs.add(log);
                        }
                    }
                } else {
                    // An organisation that is not in the snapshot is new, so every user on it is
                    // logged as a distribution.
                    for (String dadd : userIdsNew) {
                        DynamicObject user = newUsersMap.get(dadd);
                        String usernumber = user.getString("number");
                        String username = user.getString("name");
                        Long.parseLong(modelId);
                        DynamicObject log = FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId), usernumber, username,
                                FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName() + memgerInfo, appId);
                        logs.add(log);
                    }
                }
            }
        }
        // oldModels is mapOld's key view, so this also removes keys from mapOld; it runs after the
        // loop, which no longer needs those entries.
        oldModels.removeAll(newModels);
        if (oldModels.size() > 0) {
            // Organisations whose rows are gone lose all their users, so every old user of each
            // one is logged as a revocation.
            for (String oldModel : oldModels) {
                List<String> userIds = mapOld.get(oldModel);
                for (String userid : userIds) {
                    LinkedHashMap<String, String> userItems = mapOldUser.get(userid);
                    String userNumber = userItems.get("number");
                    String userName = userItems.get("name");
                    long modelid = Long.parseLong(oldModel);
                    DynamicObject log = FunctionPermLogHelper.newRolePermLog(modelid, userNumber, userName,
                            FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName() + memgerInfo, appId);
                    logs.add(log);
                }
            }
        }
        // Logs are written only if there is at least one change and no organisation was found
        // empty.
        if (logs.size() > 0 && this.getPageCache().get(isHavNotTrue) == null) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
                // The snapshot is replaced only after a successful insert; if the insert throws
                // KDException, the old baseline stays for the next save.
                clearPermCache();
                setPermCache();
            } catch (KDException e) {
                log.error(e);
            }
        }
        // Cleared in every case so a blocked save does not also block the next one.
        this.getPageCache().remove(isHavNotTrue);
    }


    /**
     * Reads the stored user-role rows of the form's role for the given organisations and adds them
     * into the two maps passed in, changing them in place.
     */
    private void getSelectRowOrgUsers(Set<String> orgIds, Map<String, List<String>> orgUserMapCache, Map<String, LinkedHashMap<String, String>> usersMapCache) {
        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
        // The cast needs the role's primary key to be held as a String.
        String roleId = (String) role.getPkValue();
        String sql1 = "SELECT t1.fuserid,t1.forgid,t2.fnumber,t2.ftruename from t_perm_userrole t1 JOIN t_sec_user t2 ON t1.fuserid = t2.fid  where t1.froleid = ? and t1.forgid in (" + RolePermUtils.getPlaceholder(orgIds) + ")";
        Object[] params = new Object[]{roleId};
        DB.query(DBRoute.base, sql1, params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String forgid = rs.getString("forgid");
                    String fuserid = rs.getString("fuserid");
                    // Each organisation id the query returns must already have a list in the map,
                    // or add fails; the ids come from the set of organisations that had users,
                    // whose keys the snapshot map also holds.
                    List<String> userList = orgUserMapCache.get(forgid);
                    userList.add(fuserid);
                    orgUserMapCache.put(forgid, userList);

                    LinkedHashMap<String, String> user = new LinkedHashMap<>(2);
                    user.put("number", rs.getString("fnumber"));
                    user.put("name", rs.getString("ftruename"));
                    // Fills number and name so revocations found through the database can still be
                    // labelled.
                    usersMapCache.put(fuserid, user);
                }
                return null;
            }
        });
    }


    /**
     * Builds a fresh organisation-to-user-id map from the model with new lists, so changes made to
     * lists elsewhere do not affect it.
     */
    private Map<String, List<String>> getCurrentMap() {
        Map<String, List<String>> map = new HashMap<>();
        this.getModel().getEntryEntity(ORG_LIST).stream().forEach(v -> {
            String modelId = v.getString(MODEL_ID);
            DynamicObjectCollection dt = (DynamicObjectCollection) v.get(USER_LIST);
            List<String> userIds = new ArrayList<>(dt.size());
            for (DynamicObject d : dt) {
                userIds.add(d.getString("user.id"));
            }
            map.put(modelId, userIds);
        });
        return map;
    }

}
