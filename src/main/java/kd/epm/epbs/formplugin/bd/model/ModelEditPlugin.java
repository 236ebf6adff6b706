/*
 * Drives the create/edit form for epbs_model records. When an existing record is opened for
 * editing, the number field is locked. Before a save, the plugin checks the number's format,
 * checks that a new record's number is unique, stamps the creator and modifier fields, and assigns
 * a primary key if none exists yet. After a successful Save, it loads the record by that key,
 * creates its model administrator, hands the saved ids back to the opening list, and closes.
 */
package kd.epm.epbs.formplugin.bd.model;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.NumberRuleUtils;

public class ModelEditPlugin extends AbstractBasePlugIn implements IMetaDataEntity {
	/**
	 * Page-cache key; before a new record is saved it is set to "addNew".
	 */
	public static final String TYPE_CACHE = "type_cache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// The number is locked only for existing records, so a stored number cannot be changed; in
		// ADDNEW it stays editable.
		if (status.equals(OperationStatus.EDIT)) {
			this.getView().setEnable(false, "shownumber");
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
		OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only "save" is intercepted; other operations pass through untouched.
        if ("save".equals(opType)) {
        	IDataModel dataModel = this.getModel();
        	String shownumber = (String) dataModel.getValue("shownumber");
        	// A malformed number cancels the save and shows the rule's message for 5000 ms.
        	if (!NumberRuleUtils.checkNumber(shownumber)) {
        		getView().showTipNotification(NumberRuleUtils.getMessage(), 5000);
        		args.setCancel(true);
        		return;
			}
        	QFilter filter = new QFilter("shownumber", "=", String.valueOf(shownumber));
        	boolean existRepeatNumber = QueryServiceHelper.exists("epbs_model", new QFilter[] {filter});
        	// The duplicate check blocks only new records, because in EDIT the record's own stored
        	// row would always match its number.
        	if (status.equals(OperationStatus.ADDNEW)) {
        		if (existRepeatNumber) {
        			getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0]), shownumber));
            		args.setCancel(true);
            		return;
				}
			}
        	
			if (status.equals(OperationStatus.ADDNEW)) {
				getPageCache().put(TYPE_CACHE, "addNew");
				// 创建人/时间；修改人/时间
				getView().getModel().setValue("creator", Long.parseLong(RequestContext.get().getUserId()));
				getView().getModel().setValue("createtime", TimeServiceHelper.now());
				getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
				getView().getModel().setValue("modifytime", TimeServiceHelper.now());
			}else {
				getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
				getView().getModel().setValue("modifytime", TimeServiceHelper.now());
			}
			// 处理主键
			Object id = getModel().getValue("id");
			// An id of "0" marks a record that has no key yet. One key is generated here so that
			// afterDoOperation can load the record by id.
			if ("0".equals(id.toString())) {
				id = DBServiceHelper.genLongIds("epbs_model", 1)[0];
				getModel().setValue("id", id);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Both the Save type and a successful validation are required; other operations and failed
		// saves leave the form open.
		if (e.getSource() instanceof Save && issuccess) {
			Long modelId = (Long)this.getModel().getValue("id");
			DynamicObject modelData = BusinessDataServiceHelper.loadSingle(modelId, "epbs_model");
			ModelPermHelper.createModelAdmin(modelData);//创建模型管理员
			// The list treats non-empty return data from this form as "saved" in its "typenew" and
			// "modifierclose" callbacks.
			this.getView().returnDataToParent(ids);
			this.getView().close();
		}
	}
}
