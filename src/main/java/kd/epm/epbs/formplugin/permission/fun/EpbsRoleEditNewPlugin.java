/*
 * Extends the platform role edit form so that changes to a role's function permissions and its
 * enable state are written to logs. On initialize it builds the permission tree helper and caches
 * a map from permission item id to name in the page cache. Before every operation it snapshots the
 * role's stored permissions as "entity|item" strings. After a successful save it reads them again,
 * diffs the two lists and logs each removed and added permission. It then refreshes the snapshot
 * and the tree caches that setPermCache maintains.
 */
package kd.epm.epbs.formplugin.permission.fun;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.funperm.FunctionPermLogHelper;
import kd.epm.epbs.business.log.funperm.FunctionPermLogMultiLangEnum;
import kd.epm.epbs.business.log.funperm.RoleStatusChangeHandler;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.permission.fun.util.EpbsAllFuncPermTreeUtil;
import kd.epm.epbs.formplugin.permission.fun.util.NewEbAppUtil;

/**
 *
 * 内置角色编辑界面，新建、编辑
 */
public class EpbsRoleEditNewPlugin extends RoleEditNewPlugin {

    /**
     * Static logger; inside the loop in setLogs a local record variable of the same name hides it.
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(EpbsRoleEditNewPlugin.class);

    private static final String PERMITEMMAP_CACHE = "permItemMap";
    /**
     * Page-cache key for the tree node map as it stood before edits; setPermCache fills it and
     * clearPermCache removes it.
     */
    private static final String nodeMapTreeOldCache = "nodeMap$tree_funcpermOld";
    private static final String currentNodeMapTreeCache = "nodeMap$tree_funcperm";
    /**
     * Page-cache key holding the JSON list of "entity|item" strings captured before the current
     * operation.
     */
    private static final String PERM_CACHE_LIST = "role_perm_cache_list";
    /**
     * Passed as the first argument of every log record built in setLogs.
     */
    private static Long RoleModelId = 17299999999L;


    @Override
    public void initialize() {
        // Must run first, because the next line reads permPageCacheUtil and allFuncPermTreeView.
        this.initialVariable();
        String showOldEb = (String)this.getView().getFormShowParameter().getCustomParam("showOldEb");
        // The last flag is true only when the showOldEb parameter is not "true" and
        // NewEbAppUtil.isNewEb() holds; for example showOldEb "true" gives false whatever the app
        // reports.
        this.allFuncPermTreeUtil = new EpbsAllFuncPermTreeUtil(this.allFuncPermTreeView, (String)this.permPageCacheUtil.get("FormShowParam_appNum"), this.getPermDimType(), Boolean.valueOf(true), Boolean.valueOf(!"true".equals(showOldEb) && NewEbAppUtil.isNewEb()));
        this.addListener();
        // Also seeds the old tree snapshot through the override below.
        this.initializeDataPermCache();
        String cache = this.getPageCache().get("permItemMap");
        if (StringUtils.isEmpty(cache)) {
            this.initPermKeys();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Read from the database, not the form, so the snapshot holds the persisted permissions
        // before the operation; writePermLogs diffs against it after a save.
        this.getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(getRolePermission()));
    }

    private void initPermKeys() {
        String hisPermItem = this.getPageCache().get("permItemMap");
        if (StringUtils.isEmpty(hisPermItem)) {
            // Keys are permission item ids and values their names; setLogs looks names up by the
            // item part of each permission string.
            Map<String, String> itemNames = new HashMap<String, String>(1500);
            BusinessDataServiceHelper.loadFromCache( "perm_permitem","number,name",new QFilter[0]).values()
                    .stream().forEach(k -> itemNames.put(k.getString("id"), k.getString("name")));
            this.getPageCache().put("permItemMap", SerializationUtils.toJsonString(itemNames));
        }
    }


    @Override
    protected void initializeDataPermCache() {
        super.initializeDataPermCache();
        // Runs after the parent has set up its caches, so the current tree node map may already be
        // present to copy.
        this.setPermCache();
    }


    /**
     * Takes the first non-empty value from the page cache, the "_edit" custom parameter, the plain
     * custom parameter, then the parent view's parameter, and falls back to "bos_org" when all are
     * empty.
     */
    private String getPermDimType() {
        String permDimType = (String)this.permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isEmpty(permDimType)) {
            permDimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(permDimType)) {
                permDimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isEmpty(permDimType)) {
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        permDimType = (String)parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }

                if (StringUtils.isEmpty(permDimType)) {
                    permDimType = "bos_org";
                }
            }
        }

        return permDimType;
    }

    /**
     * 操作后监听
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Stays false when the operation returns no result, so that case is logged as a failure.
        Boolean success = Boolean.FALSE;
        OperationResult operationResult = e.getOperationResult();
        if (e.getOperationResult() != null) {
            success = operationResult.isSuccess();
        }
        String sysNumberString = this.getModel().getDataEntity().getString("number");
        if ("enable".equalsIgnoreCase(e.getOperateKey()) || "disable".equalsIgnoreCase(e.getOperateKey())) {
            boolean isenable = "enable".equalsIgnoreCase(e.getOperateKey());
            OperationTypeEnum status = isenable ? OperationTypeEnum.ENABLE : OperationTypeEnum.DISABLE;
            if (success) {
                // The status handler runs only on success and receives a one-element set with this
                // role's id.
                RoleStatusChangeHandler.logHandler(Sets.newHashSet(new Object[]{this.getModel().getDataEntity().get("id")}), isenable, this.getView().getFormShowParameter().getAppId());
                OperationLogUtil.writeLog(this.getView().getEntityId(), status, OperationMsgUtil.getSaveSucTipWithNumber(sysNumberString));
            } else {
                OperationLogUtil.writeLog(this.getView().getEntityId(), status, OperationMsgUtil.getSaveFialTipWithNumber(sysNumberString));
            }
        }

        if ("save".equalsIgnoreCase(e.getOperateKey())) {
            if (success) {
                // Runs before the save log entry; it reads the saved state and compares it with
                // the snapshot taken in beforeDoOperation.
                this.writePermLogs();
                OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(sysNumberString));
            } else {
                OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveFialTipWithNumber(sysNumberString));
            }
        }
    }


    protected void writePermLogs() {
        String usernumber = this.getModel().getValue("number").toString();
        String username = this.getModel().getValue("name").toString();
        // No permission log is written for a role lacking a number or name, or when the item name
        // map was never cached.
        if (StringUtils.isEmpty(usernumber) || StringUtils.isEmpty(username)) {
            return;
        }
        String permItemMapString = this.getPageCache().get("permItemMap");
        if (permItemMapString == null) {
            return;
        }

        Map<String, String> permItemMap = SerializationUtils.fromJsonString(permItemMapString, Map.class);
        List<String> nodeMapOld = SerializationUtils.fromJsonString(this.getPageCache().get(PERM_CACHE_LIST), List.class);
        List<String> nodeMapNew = getRolePermission();

        List<String> nodeMapOldTemp = Lists.newArrayListWithCapacity(nodeMapOld.size());
        // Collections.copy needs a destination at least as long as the source, so the list is
        // first padded with nulls to the same size.
        Collections.addAll(nodeMapOldTemp, new String[nodeMapOld.size()]);
        Collections.copy(nodeMapOldTemp, nodeMapOld);
        List<String> addMapNewTemp = Lists.newArrayListWithCapacity(nodeMapNew.size());
        Collections.addAll(addMapNewTemp, new String[nodeMapNew.size()]);
        Collections.copy(addMapNewTemp, nodeMapNew);

        // 查询删除 查询新增
        nodeMapOld.removeAll(nodeMapNew);
        // Uses the copy because nodeMapOld was already cut down to the removed entries. Example:
        // old [A|p1, B|p2] and new [B|p2, C|p3] give removed [A|p1] and added [C|p3].
        addMapNewTemp.removeAll(nodeMapOldTemp);
        ArrayList<DynamicObject> logs = new ArrayList<>();

        // 删除权限对应key
        if (nodeMapOld.size() > 0) {
            this.setLogs(logs, usernumber, username, permItemMap, nodeMapOld, 0);
        }
        // 新增权限对应key
        if (addMapNewTemp.size() > 0) {
            this.setLogs(logs, usernumber, username, permItemMap, addMapNewTemp, 1);
        }

        if (logs.size() > 0) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
                // After a successful insert the old tree snapshot is rebuilt and the stored list
                // becomes the new state, so a second save without changes logs nothing.
                this.clearPermCache();
                this.setPermCache();
                this.getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(nodeMapNew));
            } catch (KDException e) {
                // A failed insert is only logged; the snapshot is not updated, so the next save
                // diffs against the same old list.
                log.error(e);
            }
        }
    }

    private String getPermEntity(String permItemString) {
        // Returns the text before the first "|"; for "E|P@x" that is "E".
        return permItemString.split("\\|")[0];
    }

    private String getPermItem(String permItemString) {
        // Expects at least one "|"; returns the second segment up to any "@", so "E|P@x" gives
        // "P".
        String[] first = permItemString.split("\\|");
        return first[1].split("@")[0];
    }


    /**
     * operatType 1 marks the entries as newly assigned; any other value marks them as removed.
     */
    private void setLogs(ArrayList<DynamicObject> logs, String usernumber, String username, Map<String, String> permItemMap, List<String> nodeMap, int operatType) {
        String appId = this.getView().getFormShowParameter().getAppId();
        for (String permitem : nodeMap) {
            String entityNumber = getPermEntity(permitem);
            String permNumber = getPermItem(permitem);
            String entityName = "";
            try {
                // An entity whose metadata cannot be loaded is skipped and produces no log record.
                entityName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
            } catch (KDException e) {
                log.error("MetadataServiceHelper.getDataEntityType is failed on SetLogs");
                continue;
            }

            // 删除分配权限
            String opration = FunctionPermLogMultiLangEnum.RoleEite_DelDistribute.getOperateName();
            if (operatType == 1) {
                // 新增分配权限
                opration = FunctionPermLogMultiLangEnum.RoleEite_Distribute.getOperateName();
            }
            // The item name comes from the cached id-to-name map and is null for an id not in it.
            DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(RoleModelId, usernumber, username, entityName, permItemMap.get(permNumber), "",
                    opration, appId);
            logs.add(log);
        }
    }


    private void clearPermCache() {
        // Removing the key lets the next setPermCache copy the current tree map into it.
        this.getPageCache().remove(nodeMapTreeOldCache);
    }

    protected String getPageNumber() {
        // setPermCache compares this against the page id; a subclass can return another form
        // number.
        return "epbs_perm_role";
    }

    private void setPermCache() {
        String pageId = this.getView().getPageId();
        // Seeds an empty "{}" snapshot once per page cache when the page id lacks the form number;
        // the "isHavCreated" marker prevents repeating this.
        if (pageId != null && !pageId.contains(getPageNumber()) && StringUtils.isEmpty(this.getPageCache().get("isHavCreated")) && this.getPageCache().get(nodeMapTreeOldCache) == null) {
            this.getPageCache().put(nodeMapTreeOldCache, "{}");
            this.getPageCache().put("isHavCreated", "1");
        } else {
            // In other cases it copies the current tree map into the old slot, but only when the
            // old slot is empty.
            if (this.getPageCache().get(nodeMapTreeOldCache) == null && this.getPageCache().get(currentNodeMapTreeCache) != null) {
                this.getPageCache().put(nodeMapTreeOldCache, this.getPageCache().get(currentNodeMapTreeCache));
            }
        }
    }


    private List<String> getRolePermission() {
        // Assumes the role's primary key is a String.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        DynamicObject role = BusinessDataServiceHelper.loadSingleFromCache("perm_roleperm",new QFilter[]{new QFilter("roleid", "=", roleId)});
        if (Objects.isNull(role)){
            // A role with no permission header yields an empty, unmodifiable list.
            return Collections.EMPTY_LIST;
        }
        String fid = role.getString("id");
        List<String> allnodeEntiTyPerm = DB.query(DBRoute.permission, "select fpermitemid,fentitytypeid from t_perm_rolepermdetial  where fid = ?", new Object[]{fid}, rs -> {
            List<String> res = Lists.newArrayListWithCapacity(100);
            while (rs.next()) {
               // Builds strings in the "entity|item" form that getPermEntity and getPermItem
               // split.
               res.add(rs.getString("fentitytypeid")+"|"+rs.getString("fpermitemid"));
            }
            return res;
        });

       return allnodeEntiTyPerm;
    }


}
