/*
 * Lets the user pick a data role and edit which users, or which user groups when the isGroup
 * custom parameter is true, are assigned to it, storing the result in epbs_dataperm_roleuser. The
 * isGroup flag decides the caption, which of the two entry grids is shown and filled, and which
 * user type is read and written. Choosing a role through the form parameter, the F7 or the picker
 * callback reloads the grid from stored rows via initUserList. The add buttons open a list picker
 * that leaves out ids already in the grid, and its callback appends the chosen ids. Save then
 * deletes all stored rows of that role and type and saves one row per grid row.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.UserTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

/**
 * @Description 数据角色分配用户界面
 */
public class EpbsDataPermRoleAssUser extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
	private static final String BARITEM_ADD = "baritem_add";
	private static final String BARITEM_GP_ADD = "baritem_gp_add";
	private static final String BARITEM_SAVE = "baritem_save";
	@Override
	public void registerListener(EventObject e) {
	    super.registerListener(e);
		// The F7 listener on datarole is needed so beforeF7Select can replace the field's default
		// picker.
		this.addItemClickListeners(new String[] { "toolbarap","toolbar_ass","toolbar_gp_ass"});
		BasedataEdit datarole = (BasedataEdit) this.getControl("datarole");
		datarole.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
		Object isGroup = formShowParameter.getCustomParam("isGroup");
		// A missing isGroup parameter counts as false, so the user caption is used.
		if(isGroup != null && (Boolean) isGroup) {
			formShowParameter.setCaption(ResManager.loadKDString("数据角色分配用户组","EpbsDataPermRoleAssUser_1","epm-epbs-formplugin",new Object[0]));
		}else {
			formShowParameter.setCaption(ResManager.loadKDString("数据角色分配用户","EpbsDataPermRoleAssUser_2","epm-epbs-formplugin",new Object[0]));
		}
		super.preOpenForm(e);
	}	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		boolean isGroup = this.isGroup();
		// Only one grid is visible at a time: isGroup true shows usrgrpinfo and hides usrinfo.
		this.getView().setVisible(!isGroup,"usrinfo");
		this.getView().setVisible(isGroup,"usrgrpinfo");
		Object datarole = this.getView().getFormShowParameter().getCustomParam("datarole");
		if(datarole != null) {
			// A role passed in by the caller is set before the grid is loaded, so initUserList
			// below finds it.
			this.getModel().setValue("datarole",datarole);
		}
		this.initUserList();
	}
	
	private boolean isGroup() {
		Object isGroup = this.getView().getFormShowParameter().getCustomParam("isGroup");
		return isGroup != null && (Boolean) isGroup;
	}
	
	/**
	 * Rebuilds the visible grid from storage: it clears the grid, then, when a role is chosen,
	 * queries that role's rows whose usertype matches the mode and fills one entry row per record.
	 * With no role chosen the grid is left empty.
	 */
	private void initUserList() {
		String entity = "user_entry";
		String usertype = "user";
		if(this.isGroup()) {
		    entity = "user_gp_entry";
            usertype = "usergp";
		}
		// Clearing first means switching roles never mixes rows of the old role with the new one.
		this.getModel().deleteEntryData(entity);
		DynamicObject datarole = (DynamicObject) this.getModel().getValue("datarole");
		if(datarole != null) {
			QFilter qFilter = new QFilter("role","=",datarole.getLong("id"));
			qFilter.and(new QFilter("usertype","=", usertype.equals("user")?UserTypeEnum.USER.getEntityNum():UserTypeEnum.USERGROUP.getEntityNum()));
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_dataperm_roleuser", "user",qFilter.toArray());
			if(!dynamicObjects.isEmpty()) {
				IDataModel dataModel = this.getModel();
				// batchCreateNewEntryRow returns the indexes of the new rows, and record i goes to
				// rowcount[i]; three stored records give three rows filled in query order.
				int[] rowcount = this.getModel().batchCreateNewEntryRow(entity, dynamicObjects.size());
				for(int i = 0;i< dynamicObjects.size();i++) {
					dataModel.setValue(usertype, dynamicObjects.get(i).getLong("user"),rowcount[i]);
				}
			}
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Any change of datarole reloads the grid, so unsaved edits in it are discarded.
		if("datarole".equals(name)) {
			this.initUserList();
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if(BARITEM_ADD.equals(itemKey)) {
			Set<Long> users = this.getUserData();
			// The picker leaves out users already in the grid and also the current user; see
			// getUserF7ListShowParameter.
			ListShowParameter lsp = getUserF7ListShowParameter(users);
			lsp.setCloseCallBack(new CloseCallBack(this,"closeCallBack_add"));
			this.getView().showForm(lsp);	
		}else if(BARITEM_GP_ADD.equals(itemKey)) {
			Set<Long> users = this.getUserGpData();
			ListShowParameter lsp = BosListF7Utils.createListShowParameter("bos_usergroup", true,
					new CloseCallBack(this,"closeCallBack_add"));
			// Groups already in the grid are filtered out of the picker. Both add buttons share
			// the closeCallBack_add callback id.
			lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", users));
			lsp.setHasRight(true);
			this.getView().showForm(lsp);	
		}else if(BARITEM_SAVE.equals(itemKey)) {
			DynamicObject datarole = (DynamicObject) this.getModel().getValue("datarole");
			// Save needs a role; without one nothing is deleted or saved.
			if(datarole == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据角色。","EpbsDataPermRoleAssUser_5","epm-epbs-formplugin",new Object[0]));
				return;
			}
			String entity = "user_entry";
			String usertype = "user";
			if(this.isGroup()) {
			    entity = "user_gp_entry";
	            usertype = "usergp";
			}
			UserTypeEnum userTypeEnum = usertype.equals("user")?UserTypeEnum.USER:UserTypeEnum.USERGROUP;
			List<DynamicObject> users = this.getModel().getEntryEntity(entity);
			List<DynamicObject> saveDatas = new ArrayList<>(users.size());
			for(DynamicObject user :users) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_roleuser");
				dynamicObject.set("role", datarole);
				// Only the id of the chosen user or group is stored; the usertype column records
				// which kind it is.
				dynamicObject.set("user", user.getDynamicObject(usertype).getLong("id"));
				dynamicObject.set("usertype", userTypeEnum.getEntityNum());
				saveDatas.add(dynamicObject);
			}
			QFilter qFilter =  new QFilter("role","=",datarole.getLong("id"));
			qFilter.and(new QFilter("usertype","=",userTypeEnum.getEntityNum()));
			// Save replaces everything: every stored row for this role and user type is deleted,
			// then the grid rows are saved. A row removed from the grid therefore disappears from
			// storage, and an empty grid clears the role's assignments of that kind. Rows of the
			// other user type are kept because of the usertype filter.
			DeleteServiceHelper.delete("epbs_dataperm_roleuser", qFilter.toArray());
			SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
			this.writeLog(new OperationTypeInfo(userTypeEnum.getEntityNum(), userTypeEnum.getName()),
					new MultiLangEnumBridge("数据角色【%s】分配成功。",
							"EpbsDataPermRoleAssUser_3", "epm-epbs-formplugin", datarole.getString("number")));
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","EpbsDataPermRoleAssUser_4","epm-epbs-formplugin",new Object[0]));
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (!(returnData instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
		if("datarolef7".equals(actionId)) {
			if (CollectionUtils.isNotEmpty(lsrc)) {
				// Only the first selected row becomes the role; an empty selection leaves the
				// current role unchanged.
				this.getModel().setValue("datarole", lsrc.get(0).getPrimaryKeyValue());
			}
			return;
		}
		if("closeCallBack_add".equals(actionId)) {
			// Selected primary keys are cast to Long and appended after the existing rows. No
			// duplicate check happens here; the pickers' not in filters keep listed ids out.
			List<Long> selIdSet = lsrc.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
			IDataModel dataModel = this.getModel();
			String entity = "user_entry";
			String usertype = "user";
			if(this.isGroup()) {
			    entity = "user_gp_entry";
	            usertype = "usergp";
			}
			int[] rowcount = this.getModel().batchCreateNewEntryRow(entity, selIdSet.size());
			for(int i = 0;i< selIdSet.size();i++) {
				dataModel.setValue(usertype, selIdSet.get(i),rowcount[i]);
			}
		}
	}
	
	/**
	 * Builds a multi-select bos_user list. It shows only enabled, not forbidden users whose
	 * usertype is not "6" and whose id is not in curUserIds. The current user's id is added to the
	 * given set, or to a new set when null is passed, so the caller's set is changed.
	 */
	public static ListShowParameter getUserF7ListShowParameter(Set<Long> curUserIds) {
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user",
				true, 0);
		if (curUserIds == null) {
			curUserIds = new HashSet<>(16);
		}

		curUserIds.add(RequestContext.get().getCurrUserId());
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		QFilter qFilter = new QFilter("id", "not in", curUserIds).and("usertype", "!=",
				"6").and("enable", "=", "1").and("isforbidden","=","0");

		qFilters.add(qFilter);
		// The filter list, now holding the new filter, is wrapped in a new ListFilterParameter and
		// set back on the list.
		lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

		// The isOrgBaseAdmin flag is passed to the list only when the current user is an admin
		// user.
		if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
			lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
		}
		lsp.setCustomParam("externalUserType", "all");
        return lsp;
	}

	/**
	 * 获取当前页面已选择的用户
	 * @return
	 */
	protected Set<Long> getUserData() {
		DynamicObjectCollection datas = this.getModel().getEntryEntity("user_entry");
		// Collects the user_id of each user_entry row into a set, so repeated users count once.
		return datas.stream().map(e->(Long)e.get("user_id")).collect(Collectors.toSet());
	}
	
	/**
	 * 获取当前页面已选择的用户组
	 * @return
	 */
	protected Set<Long> getUserGpData() {
		DynamicObjectCollection datas = this.getModel().getEntryEntity("user_gp_entry");
		// Same as getUserData, but over user_gp_entry and its usergp_id field.
		return datas.stream().map(e->(Long)e.get("usergp_id")).collect(Collectors.toSet());
	}

	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// A click on the field cancels the default F7 and opens DataRoleF7Helper's selection page
		// instead, preselecting the current role when one is set. Other triggers keep the default
		// lookup but narrow it with the helper's role filter.
		if (beforeF7SelectEvent.getSourceMethod().equals("click")){
			beforeF7SelectEvent.setCancel(true);
			DynamicObject datarole = (DynamicObject) this.getModel().getValue("datarole");
			Object[] pkIds = datarole == null ? null : new Object[]{datarole.get("id")};
			DataRoleF7Helper.openSelectDataRoleF7Page(this,pkIds,false);
		}else{
			beforeF7SelectEvent.getCustomQFilters().add(DataRoleF7Helper.getDataPermRoleF7QFilter());
		}
	}
}
