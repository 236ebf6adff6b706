/*
 * Writes function-permission logs for a form that assigns users to a role, where each user row
 * holds a sub-list of model (org) ids. After data binding, and again when the role changes, the
 * user rows are saved into the page cache as JSON snapshots: user id to number/name, user id to
 * model ids, and the set of users that had models. When the save toolbar item is clicked, the
 * current rows are compared with that snapshot to build distribute and remove-distribute log
 * records. These are batch-inserted and the snapshot is rebuilt. Row clicks on the user grid pass
 * the selected rows to RolePermUtils with the same cache keys, so the snapshot must exist before
 * clicks and saves.
 */
package kd.epm.epbs.formplugin.permission.fun;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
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

public class PermAssignUserRolePlugin extends AbstractFormPlugin implements RowClickEventListener {

	private final static WatchLogger log = EpbsLogFactory.getWatchLogInstance(PermUserAssignRolePlugin.class);

	/**
	 * Page-cache keys for the three JSON snapshots that setPermCache writes and writePermLogs
	 * reads back; MODEL_ID is the field read from each org sub-row.
	 */
	private final static String OldUserAndModelCache = "oldUserAndModelMapCache";
	private final static String OldUserMapCache = "oldUserMapCache";
	private final static String HavOldUserAndOrgSetCache = "havOldOrgAndUserSetCache";
	private final static String MODEL_ID = "org_id_temp";

	private final static String USER_LIST = "userlist";

	private final static String ORG_LIST = "orglist";

	private final static String USER_ID = "user.id";
	
	//标识存在没有组织的用户
	private final static String isHavNotTrue = "isHavNotTrue";

	//标识当前是最新版本
	private final static String isLatesVersion = "isLatesVersion";
	
	/**
	 * Key of a second grid that gets the same row-click listener, but entryRowClick acts only on
	 * clicks from USER_LIST.
	 */
	private final static String ORG = "orglist_visiable";

	@Override
	public void initialize() {
		super.initialize();
		// 用户菜单监听
		this.addItemClickListeners("toolbarap");

		// 行点击事件
        EntryGrid eg = (EntryGrid)this.getControl(USER_LIST);
        eg.addRowClickListener(this);
        EntryGrid orgEg = (EntryGrid) this.getControl(ORG);
        orgEg.addRowClickListener(this);
		// Also registers the "toolbar_user" toolbar, so its items reach itemClick as well.
		itemClickListeners();
	}

	private void itemClickListeners() {
		Toolbar userToolBar = this.getControl("toolbar_user");
		userToolBar.addItemClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 缓存过滤数据集上下文信息ID
		getView().getPageCache().put("CustomFilter_DimObjIds",
				(String) getView().getFormShowParameter().getCustomParam("CustomFilter_DimObjIds"));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Taken after binding, so the snapshot holds the rows as loaded, before any user edits.
		setPermCache();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The cached snapshot belongs to the previous role, so it is dropped and rebuilt from the
		// current rows; otherwise the next save would compare against the wrong users.
		if ("role_number".equals(e.getProperty().getName())) {
			clearPermCache();
			setPermCache();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("bar_save".equals(evt.getItemKey())) {
			writePermLogs();
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Selected rows are always read from the user grid, whichever grid raised the click, and
		// are used only when the click came from that grid.
		int[] selectedRows = ((EntryGrid) getView().getControl(USER_LIST)).getEntryState().getSelectedRows();
		EntryGrid source = (EntryGrid) evt.getSource();
		String entryKey = source.getEntryKey();
		if (USER_LIST.equals(entryKey)) {
			for (int selectedRow : selectedRows) {
				RolePermUtils.isInitHavOrgOrUserFlag(selectedRow, getView(), USER_LIST, USER_ID, OldUserMapCache, HavOldUserAndOrgSetCache);
			}
		}
	}

	/**
	 * Also resets the latest-version flag to "0"; setPermCache then recomputes it.
	 */
	private void clearPermCache() {
		getPageCache().remove(OldUserAndModelCache);
		getPageCache().remove(OldUserMapCache);
		getPageCache().remove(HavOldUserAndOrgSetCache);
		getPageCache().put(isLatesVersion, "0");

	}

	private void setPermCache() {
		getPageCache().put(isLatesVersion,"0");
		// The snapshot is built only when none is cached, so callers that need a fresh one call
		// clearPermCache first, as propertyChanged and writePermLogs do.
		if(getPageCache().get(OldUserAndModelCache)==null){
			Map<String, Map<String, String>> initUsersMapCache = new HashMap<>(12);
			Map<String, List<String>> initModelAndUserMapCache = new HashMap<>(12);
			Set<String> havLoadOrgsSet = new HashSet<>(12);
			getModel().getEntryEntity(USER_LIST).stream().forEach(row -> {
				String userId = row.getString(USER_ID);
				Map<String, String> user = new HashMap<>(2);
				user.put("number", row.getString("user.number"));
				user.put("name", row.getString("user.name"));
				initUsersMapCache.put(userId, user);
				DynamicObjectCollection dt = (DynamicObjectCollection) row.get(ORG_LIST);
				List<String> models = new ArrayList<>(dt.size());
				for (DynamicObject d : dt) {
					models.add(d.getString(MODEL_ID));
				}
				initModelAndUserMapCache.put(userId, models);
				// Any user row with no models sets the flag to "1". Users that have models go into
				// the set that writePermLogs later uses to decide which old users to compare.
				if(models.size()==0){
					getPageCache().put(isLatesVersion,"1");
				}else{
					havLoadOrgsSet.add(userId);
				}
			});
			// Stored as JSON strings and deserialized again with SerializationUtils in
			// writePermLogs.
			getPageCache().put(OldUserAndModelCache, SerializationUtils.toJsonString(initModelAndUserMapCache));
			getPageCache().put(OldUserMapCache, SerializationUtils.toJsonString(initUsersMapCache));
			getPageCache().put(HavOldUserAndOrgSetCache, SerializationUtils.toJsonString(havLoadOrgsSet));
		}


	}

	/**
	 * Compares current rows with the snapshot. Example: if the snapshot has user U with models
	 * [1,2] and the form now shows [2,3], this logs Role_Distribute for 3 and Role_DelDistribute
	 * for 1. A snapshot user no longer on the form gets DelDistribute for each old model, and a
	 * new user gets Distribute for every model.
	 */
	private void writePermLogs() {
		DynamicObject roleValue = (DynamicObject) getModel().getValue("role_number");
		String roleNumber = roleValue.getString("number");
		String roleName = roleValue.getString("name");
		//用于拼接日志信息成员(角色）number/角色name
		String memgerInfo = "(" + roleNumber + "/" + roleName + ")";
		String appId = this.getView().getFormShowParameter().getAppId();
		//保存后的
		Map<String, Map<String, String>> newUsersMap = new HashMap<>();
		Map<String, List<String>> mapNew = new HashMap<>();
		getModel().getEntryEntity(USER_LIST).stream().forEach(row -> {
			String userId1 = row.getString(USER_ID);
			Map<String, String> user1 = new HashMap<>(2);
			user1.put("number", row.getString("user.number"));
			user1.put("name", row.getString("user.name"));
			newUsersMap.put(userId1, user1);
			DynamicObjectCollection dt = (DynamicObjectCollection) row.get(ORG_LIST);
			List<String> models = new ArrayList<>(dt.size());
			for (DynamicObject d : dt) {
				models.add(d.getString(MODEL_ID));
			}
			mapNew.put(userId1, models);
		});
		//保存前的特定成员（角色）在魔板上授权的哪些用户
		String oldOrgLists = getPageCache().get(OldUserAndModelCache);
		Map<String, List<String>> mapOld = (Map<String, List<String>>) SerializationUtils.fromJsonString(oldOrgLists, Map.class);
		//没有加载切换组织的保存前的组织集合
		boolean latesVersion = RolePermUtils.isLatesVersion(this.getView(), isLatesVersion);
		Set<String> oldHavOrgSet = new HashSet<>(12);
		// When this flag check passes, old users missing from the have-set are skipped below. The
		// mapOld lists of users in the have-set are extended with org ids read from
		// t_perm_userrole.
		if (latesVersion){
			String havOldOrg = getPageCache().get(HavOldUserAndOrgSetCache);
			oldHavOrgSet = (Set<String>)SerializationUtils.fromJsonString(havOldOrg, Set.class);
			getSelectRowOrgUsers(oldHavOrgSet,mapOld );
		}
		//保存前的用户信息集合
		String oldUserLists = getPageCache().get(OldUserMapCache);
		Map<String, Map<String, String>> mapOldUser = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(oldUserLists, Map.class);
		//提交前的成员（角色）授权的用户id
		Set<String> oldUserIds = mapOld.keySet();
		//提交后成员（角色）授权的用户id
		Set<String> newUserIds = mapNew.keySet();
		Set<Map.Entry<String, List<String>>> entrySet = mapNew.entrySet();
		//保存的对象数据
		List<DynamicObject> logs = new ArrayList<>();
		if(mapNew.size()>0){
			for(Map.Entry<String, List<String>> entry : entrySet){
				String userId = entry.getKey();
				//当前已经加载过组织，并且加载的组织没有包括之前的，说明信息是旧的不是草稿态
				if(latesVersion &&  oldUserIds.contains(userId)){
					if(!oldHavOrgSet.contains(userId)){
						continue;
					}
				}
				//最新的所有modelId
				List<String> modelIdsNew = entry.getValue();
				// A user with no models stops the loop and sets isHavNotTrue, which blocks the
				// insert below even if some logs were already built.
				if(modelIdsNew.size()==0){
					//说明没有组织不能赋权
					getPageCache().put(isHavNotTrue,"1");
					break;
				}
				//从新的中删除已经保存的如果剩余大于0，说明是新添加的角色组织关系
				Map<String, String> user = newUsersMap.get(userId);
				String usernumber = user.get("number");
				String username = user.get("name");
				if(oldUserIds.contains(userId)){
					//A.与原来的相比记录分配，删除的成员模板
					List<String> modelIdsOld = mapOld.get(userId);
					// removeAll changes the list held in mapNew so that only newly added ids
					// remain. Part B therefore re-reads the rows through getCurrentMap instead of
					// reusing mapNew.
					modelIdsNew.removeAll(modelIdsOld);
					if(modelIdsNew.size()>0){
						for(String modelId : modelIdsNew){
							DynamicObject permLog =
									FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),usernumber,username,FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName()+memgerInfo, appId);
							logs.add(permLog);
						}
					}
					//B.与原来的相比记录稀释删除的成员模板
					Map<String, List<String>> currentMap = getCurrentMap();
					List<String> userIdsNewTemp = currentMap.get(userId);
					// This likewise changes the snapshot list in mapOld, leaving only the ids
					// removed since the snapshot.
					modelIdsOld.removeAll(userIdsNewTemp);
					if(modelIdsOld.size()>0){
						for(String modelId : modelIdsOld){
							DynamicObject permLog =
									FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),usernumber,username,FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName()+memgerInfo, appId);
							logs.add(permLog);
						}
					}
				}else{
					for(String modelId : modelIdsNew){
						DynamicObject permLog =
								FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),usernumber,username,FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName()+memgerInfo, appId);
						logs.add(permLog);
					}
				}
			}
		}
		//从就的减去新的userId结果大于零，说明某些成员（角色）之前授权过
		oldUserIds.removeAll(newUserIds);
		if(oldUserIds.size()>0){
			for(String oldUserId : oldUserIds){
				Map<String, String> user = mapOldUser.get(oldUserId);
				String usernumber = user.get("number");
				String username = user.get("name");
				List<String> oldModels = mapOld.get(oldUserId);
				for(String modelId : oldModels){
					DynamicObject permLog =
							FunctionPermLogHelper.newRolePermLog(Long.parseLong(modelId),usernumber,username,FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName()+memgerInfo, appId);
					logs.add(permLog);
				}
			}
		}
		if(logs.size()>0){
			// After a successful insert, the snapshot is rebuilt from the current rows so that a
			// later save logs only changes made after this one. A KDException is only logged, and
			// the old snapshot stays.
			if(getPageCache().get(isHavNotTrue) == null){
				try {
					FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
					clearPermCache();
					setPermCache();
				} catch (KDException e1) {
					log.error(e1);
				}
			}

		}
		// Cleared on every save, so a blocked save does not also block the next one.
		getPageCache().remove(isHavNotTrue);
	}


	/**
	 * Adds org ids from t_perm_userrole rows for the current role into the users' lists in
	 * userOrgMapCache, changing them in place and skipping ids already present.
	 */
	private void getSelectRowOrgUsers(Set<String> userIds, Map<String, List<String>> userOrgMapCache){
		DynamicObject role = (DynamicObject) getModel().getValue("role_number");
		String roleId = (String) role.getPkValue();
		String sql1 = "SELECT t1.fuserid,t1.forgid from t_perm_userrole t1 where t1.froleid = ? and t1.fuserid in (" + RolePermUtils.getPlaceholder(userIds) + ")";
		Object[] params = {roleId};
		DB.query(DBRoute.base, sql1, params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String forgid = rs.getString("forgid");
					String fuserid = rs.getString("fuserid");
					List<String> orgList = userOrgMapCache.get(fuserid);
					if (!orgList.contains(forgid)) {
						orgList.add(forgid);
					}
					userOrgMapCache.put(fuserid,orgList);
				}
				return null;
			}
		});
	}


	/**
	 * Builds the user id to model ids map again from the current rows with fresh lists, so the
	 * removeAll calls in writePermLogs do not affect it.
	 */
	private Map<String, List<String>> getCurrentMap(){
		Map<String, List<String>> map = new HashMap<>();
		getModel().getEntryEntity(USER_LIST).stream().forEach(row -> {
			String userId = row.getString(USER_ID);
			DynamicObjectCollection dt = (DynamicObjectCollection) row.get(ORG_LIST);
			List<String> models = new ArrayList<>(dt.size());
			for (DynamicObject d : dt) {
				models.add(d.getString(MODEL_ID));
			}
			map.put(userId, models);
		});
		return map;
	}
}
