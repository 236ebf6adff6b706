/*
 * Edits the data roles assigned to one user or user group, identified by the authTypeId and
 * authType custom parameters. When the form opens, afterCreateNewData loads the stored assignments
 * into entryentity and caches their role ids in the page cache. The donothing operation opens a
 * role picker, and its callback appends roles not already listed. On btnok the grid is compared
 * with the cached ids: new roles are inserted, and cached roles no longer in the grid are deleted
 * after a check. The form then returns a result to its parent and closes.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.UserTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserAssignDataRolePlugin extends AbstractBaseFormPlugin {

	/**
	 * Page-cache key for the comma-joined role ids loaded at open time; click needs it to tell
	 * which grid rows are already stored.
	 */
	private static final String ROLE_CACHE = "roleIdsCache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object control = evt.getSource();
		if (control instanceof Control && "btnok".equals(((Control) control).getKey())) {
			DynamicObjectCollection assignRoles = this.getModel().getEntryEntity("entryentity");
			String userType = getUserType();
			Long authTypeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("authTypeId"));

			List<DynamicObject> saveData = new ArrayList<>(10);

			String roleIdstr = this.getPageCache().get(ROLE_CACHE);
			// With nothing cached, meaning nothing was stored at open, every role in the grid
			// counts as new.
			final Set<Long> oldroleIds = StringUtils.isEmpty(roleIdstr) ? Collections.emptySet()
					: Arrays.stream(roleIdstr.split(","))
							.map(e -> IDUtils.toLong(e))
							.collect(Collectors.toSet());
			assignRoles.forEach(role -> {
				if (role != null && role.getDynamicObject("number") != null) {
					long roleId = role.getDynamicObject("number").getLong("id");
					// remove both tests and consumes. A stored role is skipped, and after the loop
					// oldroleIds holds only stored roles missing from the grid. Example: stored
					// {1,2,3} and grid {2,3,4} give one insert for role 4 and leave {1} for
					// deletion.
					if (oldroleIds.remove(roleId)) {
						// 库中有的不保存
					} else {
						DynamicObject dynamicObject = BusinessDataServiceHelper
								.newDynamicObject("epbs_dataperm_roleuser");
						dynamicObject.set("id", DB.genGlobalLongId());
						dynamicObject.set("user", authTypeId);
						dynamicObject.set("usertype", userType);
						dynamicObject.set("role", roleId);
						dynamicObject.set("creator", RequestContext.get().getCurrUserId());
						dynamicObject.set("createtime", TimeServiceHelper.now());
						saveData.add(dynamicObject);
					}
				}
			});
			// set when removing roles is refused, so nothing was saved
			final boolean[] denied = { false };
			// The check, delete and save run in the one lambda passed to TXUtils.required. When
			// checkRoleUseNoPerms returns a message for the roles being removed, the message is
			// shown and the lambda returns before both the delete and the save, so no change is
			// written.
			TXUtils.required(tx -> {
				if (!oldroleIds.isEmpty()) {
					Optional<String> s = DataRoleF7Helper.checkRoleUseNoPerms(oldroleIds);
					if (s.isPresent()) {
						getView().showTipNotification(s.get());
						denied[0] = true;
						return;
					}
					QFilter qFilter = new QFilter("user", "=", authTypeId);
					// The delete is limited to this user or group, its user type and the removed
					// role ids.
					qFilter.and("usertype", "=", userType).and("role", "in", oldroleIds);
					DeleteServiceHelper.delete("epbs_dataperm_roleuser", qFilter.toArray());
				}
				SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
			});
			if (denied[0]) {
				return;
			}

			// Reached only when changes were written. The log then names the user or group by its
			// number.
			this.getView().returnDataToParent(new EpbsOperationResult());
			this.getView().showTipNotification(ResManager.loadKDString("保存成功。", "UserAssignDataRolePlugin_1","epm-epbs-formplugin", new Object[0]));
			ModelUserTypeEnum idx = ModelUserTypeEnum.indexOfType(userType);
			String number = UserDistributeServiceHelper.getUserOrUserGroup2Number(idx, authTypeId);
			this.writeLog(new OperationTypeInfo(userType, UserTypeEnum.getEnum(userType).getName()),
					new MultiLangEnumBridge("【%s】分配数据角色成功。", "UserAssignDataRolePlugin_2",
							"epm-epbs-formplugin", number));

			this.getView().close();

		}
	}

	// 查询数据角色分配记录
	protected DynamicObjectCollection queryUseAssignRecords() {
		long authTypeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("authTypeId"));
		QFilter qFilter = new QFilter("user", "=", authTypeId);
		// Only assignments whose role type is "0" are loaded, so roles of other types appear
		// neither in the grid nor in the cache.
		qFilter.and("userType", "=", getUserType()).and("role.type", "=", "0");
		DynamicObjectCollection query = QueryServiceHelper.query("epbs_dataperm_roleuser", "role", qFilter.toArray());
		return query;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObjectCollection assignRoles = queryUseAssignRecords();
		if (CollectionUtils.isNotEmpty(assignRoles)) {
			// The cache is filled here, at open time, so a later btnok click can compare against
			// it.
			this.getView().getPageCache().put(ROLE_CACHE, assignRoles.stream().map(a -> a.getString("role"))
					.collect(Collectors.joining(",")));
			this.getModel().batchCreateNewEntryRow("entryentity", assignRoles.size());
			for (int i = 0; i < assignRoles.size(); i++) {
				DynamicObject assignRole = assignRoles.get(i);
				// Uses index i directly, which matches the created rows because the grid starts
				// empty on new data.
				this.getModel().setValue("number", assignRole.get("role"), i);
			}
		}
	}

	private String getUserType() {
		String authType = (String) this.getView().getFormShowParameter().getCustomParam("authType");
		// Any authType other than "user", including a missing one, is treated as a user group.
		return "user".equals(authType) ? "bos_user" : "bos_usergroup";
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
			DataRoleF7Helper.openSelectDataRoleF7Page(this, null, true);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("datarolef7".equals(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() != null) {
				List<ListSelectedRow> returnData = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				Set<Long> selectIds = entryEntity.stream().map(dy -> dy.getLong("number_id"))
						.collect(Collectors.toSet());
				returnData.stream().forEach(e -> {
					// Roles already in the grid are skipped, so picking one again adds no
					// duplicate row.
					if (!selectIds.contains(e.getPrimaryKeyValue())) {
						int rowIndex = this.getModel().createNewEntryRow("entryentity");
						this.getModel().setValue("number", e.getPrimaryKeyValue(), rowIndex);
					}
				});
			}
		}
	}
}
