/*
 * Handles the data-source list. Add and hyperlink clicks open the edit form modally, new or in
 * edit status, with a close callback that refreshes the list. Delete checks a specific permission
 * and needs exactly one selected row. It then looks up epbs_model rows that reference the data
 * source. If any exist, it shows them in a tip form instead of deleting. Otherwise it asks for
 * confirmation, and confirmCallBack deletes the record, clears the cache, writes a log and
 * refreshes.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.IPermItemCheckListener;

public class DataSourceListPlugin extends AbstractListPlugin implements ClickListener, IPermItemCheckListener {

	/**
	 * Action id given to the edit form's close callback; closedCallBack refreshes only when the
	 * returning id matches it.
	 */
	private static final String refreshAdd = "refreshadd";
	/**
	 * Application id passed to the delete permission check.
	 */
	private static final String CMAPPID = "11H66HLOX4IC";

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * The body is empty and super is not called, so a row double-click gets no handling from this
	 * plugin.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "btn_add":
				// A null key makes openform open the edit form in ADDNEW status.
				openform(null);
				break;
			case "btn_del":
				// Permission is checked for the current user against this app id, the
				// epbs_datasource entity and a specific permission item before any selection is
				// read.
				boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
						CMAPPID, "epbs_datasource", "4715e1f1000000ac");
				if(!hasPermission){
					this.getView().showTipNotification(ResManager.loadKDString("您没有删除数据源的操作权限。", "DataSourceListPlugin_1", "epm-epbs-formplugin"));
					return;
				}
				BillList billlist = (BillList)this.getControl("billlistap");
				Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
				// Exactly one row is required; for example, selecting two rows shows the tip and
				// returns without querying references.
				if(obj == null || obj.length!=1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录,且只能选择一条记录。", "DataSourceListPlugin_2", "epm-epbs-formplugin"));
					return;
				}else {
					// Returns the epbs_model rows whose datasource field equals the selected key.
					Collection list = this.getQuote(obj[0]);
					if(!CollectionUtils.isEmpty(list)) {
						// The count fills the %s placeholder; with 3 referencing models the
						// message reports 3 and deletion stops.
						String tip = String.format(ResManager.loadKDString("数据源被%s个体系引用，不能删除！", "DataSourceListPlugin_3", "epm-epbs-formplugin"), list.size());
						openUnDelReason(tip,list);
						return;
					}
					// The callback id btn_del is what confirmCallBack matches before deleting.
					this.getView().showConfirm(ResManager.loadKDString("是否确认删除此数据源？", "DataSourceListPlugin_4", "epm-epbs-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_del", this));
				}
				break;
			case "btn_refresh":
				refreshList();
				publicDataSourceCache();
				break;
		}
	}

	private void openUnDelReason(String msg,Collection list) {
		// The rows are serialized to a string because they travel as a custom parameter; the keys
		// title and collection are the ones EntryGridNameAndNumberTipPlugin reads back.
		String quoteSerial = ObjectSerialUtil.toByteSerialized(list);
		FormShowParameter parameter=new FormShowParameter();
		parameter.setFormId("ebps_entrygridtip");
		parameter.setCaption(ResManager.loadKDString("数据源配置列表删除提示", "DataSourceListPlugin_5", "epm-epbs-formplugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("title", msg);
		parameter.setCustomParam("collection", quoteSerial);
		this.getView().showForm(parameter);
	}

	private void openform(Object pkId) {
    	// The status starts as ADDNEW and switches to EDIT with the key only when a key is given.
    	BaseShowParameter showparameter = new BaseShowParameter();
        showparameter.setStatus(OperationStatus.ADDNEW);
        if(pkId!=null) {
        	showparameter.setStatus(OperationStatus.EDIT);
        	showparameter.setPkId(pkId);
        }
        showparameter.setCaption(ResManager.loadKDString("数据源", "DataSourceListPlugin_6", "epm-epbs-formplugin"));
        showparameter.setFormId("epbs_datasource");
        showparameter.setHasRight(true);
        showparameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback lets this list refresh when the modal closes, for example after
        // DataSourceEditPlugin closes it following a successful save.
        CloseCallBack clo=new CloseCallBack(this,refreshAdd);
        showparameter.setCloseCallBack(clo);
        this.getView().showForm(showparameter);
	}

	private void publicDataSourceCache() {
	}

	private void refreshList() {
		BillList billlist=(BillList)this.getControl("billlistap");
		billlist.refresh();
		// Clearing the selection after refresh keeps later delete or lookup actions from using
		// rows that no longer match the grid.
		billlist.clearSelection();
	}

	private Collection getQuote(Object obj) {
		QFilter qfs=new QFilter("datasource","=",obj);
		// shownumber, name and srcappnum are the fields the tip form displays for each referencing
		// model.
		return QueryServiceHelper.query("epbs_model", "id,shownumber,name,srcappnum,appnums", qfs.toArray());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if(refreshAdd.equals(e.getActionId())) {
			refreshList();
		}
	}
	
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
		HashMap<String, ArrayList<Object>> map = null;
		try {
			// The default hyperlink handling is cancelled because this method opens the edit form
			// itself.
			args.setCancel(true);
			// The log entries come from the list's selected rows, one LOOKUP entry per row, using
			// the number stored at index 0 of each map value.
			map = this.getlogMessageMap();
			Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ArrayList<Object>> next = iterator.next();
				ArrayList<Object> value = next.getValue();
				String number = (String) value.get(0);
				String name = (String) value.get(1);
				OperationLogUtil.writeLog("epbs_datasource", OperationTypeEnum.LOOKUP,
						new MultiLangEnumBridge("编码：%1$s，查看成功", "DataSourceListPlugin_8",
								"epm-epbs-formplugin", number));
			}
			// The clicked row's primary key opens the edit form in EDIT status.
			BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)((Object) args.getHyperLinkClickEvent());
			ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
			openform(currentRow.getPrimaryKeyValue());
		} catch (Exception e) {
		}

	}
	
	private HashMap<String, ArrayList<Object>> getlogMessageMap() {
		ArrayList selectIdList = new ArrayList<>();
		BillList billlistap = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		Iterator<ListSelectedRow> iterator = cos.iterator();
		while (iterator.hasNext()) {
			ListSelectedRow next = iterator.next();
			selectIdList.add(next.getPrimaryKeyValue());
		}
		// Records are loaded by primary key using the list's entity type, so only records that
		// still exist produce map entries.
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(),
				billlistap.getEntityType());
		HashMap<String, ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : load) {
			ArrayList<Object> list = new ArrayList<>();
			list.add(dynamicObject.getString("number"));
			list.add(dynamicObject.getString("name"));
			// Each value list holds the number at index 0 and the name at index 1, the order
			// billListHyperLinkClick reads them in.
			map.put(dynamicObject.getPkValue().toString(), list);
		}
		return map;

	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the btn_del confirmation with a Yes result deletes; any other callback or answer
		// does nothing here.
		if("btn_del".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			BillList billlist = (BillList)this.getControl("billlistap");
			// The selection is read again at confirm time, not carried over from itemClick.
			Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id", "in", obj);
			// Numbers are loaded before the delete so they are still available for the log entries
			// after the records are gone.
			DynamicObject[] billlistaps = BusinessDataServiceHelper.load("epbs_datasource", "number,name", new QFilter[]{qFilter});
			BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("epbs_datasource"), obj);
			// The same key array passed to delete is given to the cache helper.
			DataConnectCacheUtil.clearDataSourceCache(Arrays.asList(obj));
			for (DynamicObject billlistap : billlistaps) {
				String number = billlistap.getString("number");
				OperationLogUtil.writeLog("epbs_datasource", OperationTypeEnum.DELETE,
						OperationMsgUtil.getDeleteSucWithNumber(number));
			}
			refreshList();
		}
	}
    
}
