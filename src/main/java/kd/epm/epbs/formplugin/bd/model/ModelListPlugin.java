/*
 * Runs the model list page. It hooks filtering and cell formatting on the "billlistap" list and
 * builds a ModelF7ParamContext on first use. That context supplies the extra query filter, the
 * "permcontrol" column values and the app-type choices for the "appnums" column. Add, edit and
 * hyperlink clicks open the model form modally with close callbacks that refresh the list. Delete
 * asks for confirmation and then runs the "delete" operation on the current selection. Every
 * completed operation triggers a refresh, and every data bind writes an id-to-appnums map into the
 * page cache.
 */
package kd.epm.epbs.formplugin.bd.model;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.IPCListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class ModelListPlugin extends AbstractBaseListPlugin implements ClickListener, IPCListPlugin, IMetaDataEntity {
	/**
	 * Key of the "appnums" list column and of the row field read when caching.
	 */
	private static final String APPNUM = "appnums";
	/**
	 * Page-cache key holding the serialized id-to-appnums map written by cacheListData.
	 */
	private static final String MODEL_APP_INFO = "model_app_info";
	public static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
	/**
	 * Null until getCtx first runs; after that it is reused for the page's lifetime.
	 */
	private ModelF7ParamContext _ctx;
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = this.getView().getControl("billlistap");
		// These registrations make setFilter and packageData run for this list's queries and
		// cells.
		billList.addSetFilterListener(this::setFilter);
		billList.addPackageDataListener(this::packageData);
	}
	
	protected ModelF7ParamContext getCtx() {
		// The context is built once. A non-empty "f7params" custom parameter is deserialized;
		// otherwise it is derived from the parent view, or left empty when there is no parent.
		if (_ctx == null) {
			String st = (String)getView().getFormShowParameter().getCustomParam("f7params");
			if (StringUtils.isNotEmpty(st)) {
				_ctx = (ModelF7ParamContext)ObjectSerialUtil.deSerializedBytes(st);
			}else {
				IFormView parentView = getView().getParentView();
				_ctx = parentView != null ? ModelListHelper.createModelF7Ctx(parentView):new ModelF7ParamContext();
			}
		}
		return _ctx;
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only column cells are formatted. "permcontrol" shows "1" when the context is
		// manager-only or the row id is in the limited set, and "2" otherwise; for example, id 5
		// with limited ids {5} gives "1".
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc )e.getSource()).getKey();
			if ("permcontrol".equals(key)) {
				DynamicObject rowData = e.getRowData();
				e.setFormatValue(getCtx().isOnlyManager() ? "1"
						: (getCtx().getLimitedModelIds().contains(rowData.getLong("id")) ? "1" : "2"));
			}
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Every toolbar item except add, refresh and close needs at least one selected row;
		// cancelling here stops itemClick from running.
		if (!"baradd".equals(key)
				&& !"barrefresh".equals(key)
				&& !"barclose".equals(key)) {
			if (selectedRows.size() < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ModelListPlugin_1", "epm-epbs-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Refreshing after any operation also clears the selection, so stale rows are not acted
		// on.
		refrush();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "baradd":
			baradd();
			break;
			
		case "barupdate":
			barupdate();
			break;
			
		case "bardelete":
			bardelete();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);

		args.setListDataProvider(new ListDataProvider() {

			@Override
			public void setListFields(List<ListField> listFields) {
				// The "appnums" field may be absent, in which case null is passed on. Its value
				// items are built from the context's app types before the fields are applied.
				ListField listField = listFields.stream()
						.filter(e -> Objects.equals(APPNUM, e.getKey()))
						.findFirst()
						.orElseGet(() -> null);
				AppUtils.buildValueMapItems(listField, ModelListPlugin.this.getCtx().getQueryAppTypes());
				super.setListFields(listFields);
			}
			
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Hides "isshowdisabled" on this list.
		this.getView().setVisible(false, "isshowdisabled");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The context filter is added only when no "f7params" parameter was passed.
		if (getView().getFormShowParameter().getCustomParam("f7params") == null && getCtx() != null) {
			e.getQFilters().add(getCtx().genQFilter());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The id-to-appnums map is re-cached on every bind, so it follows the rows currently
		// loaded.
		cacheListData();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch(actionId) {
		case "typenew":
			// Empty return data means the new form closed without saving, so there is no message
			// and no refresh.
			if (ObjectUtils.isEmpty(e.getReturnData())) {
				return;
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelListPlugin_2", "epm-epbs-formplugin", new Object[0]));
			refrush();
			break;
		case "modifierclose":
			// In edit mode the list refreshes even when nothing was saved; the message appears
			// only when ids came back.
			if (!ObjectUtils.isEmpty(e.getReturnData())) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelListPlugin_2", "epm-epbs-formplugin", new Object[0]));
			}
			refrush();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink action is cancelled so the row opens in the model form in EDIT
		// status, exactly as barupdate does.
		args.setCancel(true);
		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
		Object primaryKeyValue = currentRow.getPrimaryKeyValue();
		CloseCallBack close = new CloseCallBack(this, "modifierclose");
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId(getMetaDataEntity(getView(), "epbs_model"));
		param.setCaption(ResManager.loadKDString("编辑体系", "ModelListPlugin_3", "epm-epbs-formplugin", new Object[0]));
		param.setPkId(primaryKeyValue);
		param.setStatus(OperationStatus.EDIT);
		param.setCloseCallBack(close);
		this.getView().showForm(param);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer to the delete prompt proceeds.
		if (MessageBoxResult.Yes == evt.getResult()) {
			switch(evt.getCallBackId()) {
			case CALLBACKID_DEL_CONFIRM:
				actionDeleteResult();
				break;
			default:
				break;
			}
			
		}
	}

	private void cacheListData() {
		Map<Long, String> infos = Maps.newHashMap();
		// Rows of the current query result are keyed by id; a repeated id keeps the last appnums
		// value. An empty result still stores an empty map.
		DynamicObjectCollection list = ((BillList) this.getControl("billlistap")).getListModel().getQueryResult().getCollection();
		if (CollectionUtils.isNotEmpty(list)) {
			for (DynamicObject mo : list) {
				infos.put(mo.getLong("id"), mo.getString(APPNUM));
			}
		}
		getPageCache().put(MODEL_APP_INFO, ObjectSerialUtil.toByteSerialized(infos));
	}
		
	/**
	 * 开放列表刷新功能
	 */
	public void refrush() {
		IListView listView = (IListView)this.getView();
		listView.clearSelection();
		listView.refresh();
	}

	public void baradd() {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId(getMetaDataEntity(getView(), "epbs_model"));
		param.setStatus(OperationStatus.ADDNEW);
		param.setCaption(ResManager.loadKDString("新增体系", "ModelListPlugin_4", "epm-epbs-formplugin", new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, "typenew");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	public void barupdate() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Editing needs exactly one row; with 0 or 2 or more rows selected, a tip is shown
        // instead.
        if (selectedRows.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行修改。", "ModelListPlugin_5", "epm-epbs-formplugin", new Object[0]));
			return;
		}
        
        ListSelectedRow listSelectedRow = selectedRows.get(0);
		Object pkValue = listSelectedRow.getPrimaryKeyValue();
		CloseCallBack close = new CloseCallBack(this, "modifierclose");
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("编辑体系", "ModelListPlugin_3", "epm-epbs-formplugin", new Object[0]));
		param.setFormId(getMetaDataEntity(getView(), "epbs_model"));
		param.setPkId(pkValue);
		param.setStatus(OperationStatus.EDIT);
		param.setCloseCallBack(close);
		this.getView().showForm(param);
	}

	public void bardelete() {
		BillList billList = this.getControl("billlistap");
		Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
		if (selectedIds == null || selectedIds.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ModelListPlugin_6", "epm-epbs-formplugin", new Object[0]));
			return;
		}
		// The prompt shows the number of selected rows; for example, selecting 3 rows shows "3".
		this.getView().showConfirm(String.format(ResManager.loadKDString("当前选中”%s”条记录，删除同时会删除其包含的所有维度和所有维度成员，删除成功后无法恢复，确定删除？", "ModelListPlugin_7", "epm-epbs-formplugin", new Object[0]), selectedIds.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
	}
	
	private void actionDeleteResult() {
		BillList billList = this.getView().getControl("billlistap");
		// Ids are read again from the selection at confirm time; the refresh afterwards runs
		// whether or not the delete succeeded.
		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
				getMetaDataEntity(this.getView(), "epbs_model"), ids, OperateOption.create());
		// On success the deleted count is reported; otherwise the operation's own errors are
		// shown.
		if (operationResult.isSuccess()) {
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s条数据。", "ModelListPlugin_8", "epm-epbs-formplugin", new Object[0]), ids.length));
		} else {
			OperationResultUtil.showOperationResult(this.getView(), operationResult);
		}
		refrush();
	}

}
