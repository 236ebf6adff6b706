/*
 * Runs a list form for managing base-data definitions, made of a left tree of catalogs and
 * datasets, a bill list of definition records and an editable entry grid holding the rows of one
 * dataset. A tree click goes through treeOnCommonClick, which reads the node's data map "type". A
 * "dataset" node shows and loads the entry grid; any other node shows the bill list, filtered by
 * the node through the listener set in initialize. Toolbar actions branch on the same node type,
 * and deletes and copies are confirmed through confirmCallBack or finished in closedCallBack.
 * Requests share state through the page cache: the focused node, pending grid edits in
 * "entryentity_change_cache", the serialized grid model, the page size ("pagerow_cache") and the
 * search filter ("search_filter_cache"). Grid edits are only collected by propertyChanged and
 * written by saveBasicData, so any path that calls refreshEntry or treeOnCommonClick drops edits
 * that were not saved.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.manage.CopyFormResult;
import kd.epm.epbs.business.bd.manage.EntityMetadata;
import kd.epm.epbs.business.bd.manage.ManageCopyHepler;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ManageImportHelper;
import kd.epm.epbs.business.bd.manage.ManageTreeHelper;
import kd.epm.epbs.business.bd.manage.ModelCustomSelectField;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.ModelEntryGridChange;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 描述：基础资料管理
 * */
public class ManageListPlugin extends ManageBaseListPlugin implements BeforeF7SelectListener, HyperLinkClickListener, IMetaDataEntity {

	/**
	 * Eleven column widths, passed as a list next to the headers built from the bill list's fields
	 * when exportDataObject writes its spreadsheet. The array is public, static and mutable, so
	 * any change to it affects every instance of this plugin.
	 */
	public static String[] columnWidths = new String[] { "20", "20", "20", "20", "20", "20", "20", "30", "20", "20", "20" };
	/**
	 * Marks entryentity as a custom control, so onGetControl below can supply the
	 * ManageEntryGridControl that the later casts in this class rely on. It also hooks the bill
	 * list so that every list query is narrowed by the node filter that the inherited getQFilter
	 * builds for the focused tree node.
	 */
	@Override
	public void initialize() {
		super.initialize();
		getView().addCustomControls(new String[] { "entryentity" });
		BillList billList = getView().getControl("billlistap");
		billList.addSetFilterListener(evt -> {
			// The listener runs on every list load, so the list always follows whichever node
			// getCurrentNodeId returns at query time.
			QFilter qFilter = getQFilter(getCurrentNodeId());
			evt.getQFilters().add(qFilter);
		});
	}
	/**
	 * Wires the buttons, the toolbars, tree clicks, the tree search box and bill list hyperlinks
	 * to this plugin. The click method in this class handles only barreset and barsearchdata
	 * itself; the other keys reach super.click first.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnaddcatalog", "btnedit", "btndel", "btnadd", "searchbefore", "searchnext", "labelup", "imageapup", "labeldown", "imageapdown", "barup", "barreset", "barsearchdata" });
		this.addItemClickListeners(new String[] { "toolbarap", "operationtoor" });
		TreeView tree = (TreeView) this.getView().getControl("treeviewap");
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			// Caches the clicked id under "focusnodeid", the same key initTree gives
			// ManageTreeHelper. It then collapses the filter panel and empties the filter grid, so
			// a new node never opens with the previous node's filter, and only after that loads
			// the node.
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				getPageCache().put("focusnodeid", evt.getNodeId().toString());
				setFilterflexpanelapVisible("barup");
				clearFilter();
				treeOnClick(tree);
			}
		});
		Search se = (Search) getControl("searchap");
		se.addEnterListener(evt -> {
			searchap(evt);
		});
		BillList billList = (BillList) getView().getControl("billlistap");
		billList.addHyperClickListener(this);
	}
	/**
	 * Starts with the grid, the save and import items, the filter panel and the arrow controls
	 * hidden, and with add/edit disabled until a node is chosen. If the caller passed a
	 * "basedataId" custom parameter, the tree is built focused on that id and the node is loaded
	 * as if it had been clicked; otherwise the tree is built with no focus and nothing is loaded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		getView().setVisible(Boolean.FALSE, "baritemsave", "barimport", "entryentity", "filterflexpanelap", "labelup", "imageapup", "labeldown", "imageapdown", "buttonpanel");
		getView().setEnable(Boolean.FALSE, "btnadd", "btnedit", "baritemaddsub");
		ManageTreeHelper.addCatalogRoot();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object basedataId = formShowParameter.getCustomParam("basedataId");
		if (ObjectUtils.isEmpty(basedataId)) {
			initTree(null);
		} else {
			initTree(basedataId.toString());
			treeOnCommonClick(basedataId.toString());
		}
	}
	/**
	 * Each time the platform asks for the entryentity control, a fresh ManageEntryGridControl is
	 * built with the current grid model from getEntryGridModel.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		if (StringUtils.equals(e.getKey(), "entryentity")) {
			ManageEntryGridControl entryGrid = new ManageEntryGridControl();
			entryGrid.setView(this.getView());
			entryGrid.setKey("entryentity");
			entryGrid.setEntryKey("entryentity");
			entryGrid.setPlugin(this);
			ModelEntryGrid entryGridModel = getEntryGridModel();
			entryGrid.entryGridModel = entryGridModel;
			// The column items of the designed grid are copied onto the replacement, so it keeps
			// the designer's columns. If the event carries no control, ManageHelper.findControl is
			// asked for one; anything that is not an EntryGrid contributes no columns.
			Control oldGrid = e.getControl();
			if (oldGrid == null) {
				oldGrid = ManageHelper.findControl("entryentity", this);
			}
			if (oldGrid instanceof EntryGrid) {
				entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
			}
			e.setControl(entryGrid);
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lowercased before matching. barreset empties the filter grid and searches
		// with flag false, so the panel keeps its state; barsearchdata passes true, which also
		// collapses the panel through setFilterflexpanelapVisible("barup").
		switch (c.getKey().toLowerCase()) {
			case "barreset":
				clearFilter();
				searchData(false);	// 重置清空当前页面的筛选，并重新查询一次
				break;
			case "barsearchdata":
				searchData(true);	// 筛选
				break;
			default:
				break;
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Delete and add each answer to two keys: the toolbar item and the custom button.
		switch (key) {
			case "barupdate":
				updateData();
				break;
			case "btn_enable":
				setStatus(true);
				break;
			case "btn_disable":
				setStatus(false);
				break;
			case "baritemdel":
			case "custom_del":
				actionDelete();	// 基础资料实体删除
				break;
			case "baritemrefresh":
				refrush();
				break;
			case "baritemaddsub":
			case "custom_add":
				addDataByType();
				break;
			case "baritemsave":
				saveBasicData();
				break;
			case "btn_export":
				exportData();
				break;
			case "barimport":
				openBaseDataImport();
				break;
			case "barcopy":
				actionCopy();
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the current user's permission against the current app's id, the entity resolved for
	 * "epbs_basedatalist" and a fixed permission item id. Without that permission it shows an
	 * error and opens nothing. Otherwise it removes leftover temporary page data and opens the
	 * clicked row's record through the inherited showFormObject, passing both flags false and an
	 * empty caption, the same arguments updateData uses.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent){
		// 获取当前APP的PKID
		String appPkId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
		// 判断是否有基础资料修改权限
		boolean permission = PermissionServiceHelper.checkPermission(
				RequestContext.get().getCurrUserId(),
				appPkId,
				this.getMetaDataEntity(this.getView(),"epbs_basedatalist"),
				"4AT3/5NE9YB9");
		if(! permission) {
			this.getView().showErrorNotification(ResManager.loadKDString("无“基础资料”的“修改”权限，请联系管理员。","ManageListPlugin_1", "epm-epbs-formplugin", new Object[0]));
			return;
		}
		deleteSurplus();	// 删除所有空的页面临时数据,避免数据重复
		BillList list = (BillList) hyperLinkClickEvent.getSource();
		// getFocusRowPkId gives the key of the row whose hyperlink was clicked, which may differ
		// from the checked rows.
		Object pkId = list.getFocusRowPkId();
		showFormObject(pkId.toString(), false, false, "");
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Dispatches on the action id that each opened form or task registered. Ids that are not
		// listed are ignored.
		String key = closedCallBackEvent.getActionId();
		Object backData = closedCallBackEvent.getReturnData();
		switch (key) {
			case "add_catalog_closecallback":
				if (backData != null) {
					String newID;
					// Returned data may be a list or a single value: a list such as [123] yields
					// "123" from its first element, and a plain 123 yields "123" through
					// String.valueOf. The tree is then rebuilt focused on that id and the new node
					// is loaded.
					if (backData instanceof List && !((List) backData).isEmpty()) {
						newID = IDUtils.toString(((List) backData).get(0));
					} else {
						newID = String.valueOf(backData);
					}
					this.initTree(newID);
					this.treeOnCommonClick(newID);
				}
				break;
			case "add_object_closecallback":
				if (backData != null) {
					String newID;
					if (backData instanceof List && !((List) backData).isEmpty()) {
						newID = IDUtils.toString(((List) backData).get(0));
					} else {
						newID = String.valueOf(backData);
					}
					this.initTree(newID);
					this.treeOnCommonClick(newID);
				} else {
					this.initTree(getCurrentNodeId());
					this.treeOnCommonClick(getCurrentNodeId());
				}
				break;
			case "task_export_close_back":
				// Handles the result of the background export started by handleDysData. A null
				// result from ManageHelper.taskCallBack ends the callback without any message.
				DivisionBaseDataTaskResult divisionBaseDataTaskResult = ManageHelper.taskCallBack(backData);
				if (divisionBaseDataTaskResult == null) {
					return;
				}
				if (!divisionBaseDataTaskResult.getSuccess()) {
					getView().showTipNotification(divisionBaseDataTaskResult.getMessage());
				} else {
					String url = divisionBaseDataTaskResult.getResult().getUrl();
					String currentNodeId = getCurrentNodeId();
					TreeNode node = ManageTreeHelper.getSelectedNode(currentNodeId, this);
					// The node's data map is used only for the log text (dataset_number). An empty
					// map skips logging, but the download still starts when a URL came back.
					Map<String, String> dataMap = (Map<String, String>) node.getData();
					if (StringUtils.isNotEmpty(url)) {
						if (dataMap.size() > 0) {
							OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(dataMap.get("dataset_number")));
						}
						// A non-empty URL is pushed to the client as a "download" action; an empty
						// URL only writes a failure log, and the user sees no message.
						this.getClientViewProxy().addAction("download", url);
					} else {
						if (dataMap.size() > 0) {
							OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.EXPORT, OperationMsgUtil.getExportFailWithNumber(dataMap.get("dataset_number")));
						}
					}
				}
				break;
			case "form_import_close":
				// After the import form closes, the grid is reloaded from its first page; passing
				// 0 keeps the cached page size.
				this.refreshEntry(0, true);
				break;
			case "epbs_basedataobject_copy":
				if (backData != null) {
					// The copy form returns a JSON CopyFormResult. ManageCopyHepler.actionCopy
					// makes the copy from its source id, new name, new number and new id, and the
					// returned new id is opened with the third flag true and the copy caption,
					// just as in the direct path of actionCopy.
					CopyFormResult copyFormResult = SerializationUtils.fromJsonString(backData.toString(), CopyFormResult.class);
					Long newId = ManageCopyHepler.actionCopy(copyFormResult.getSoucreId(), copyFormResult.getNewName(), copyFormResult.getNewNumber(), copyFormResult.getNewId());
					String caption = ResManager.loadKDString("复制基础资料实体", "ManageListPlugin_5", "epm-epbs-formplugin", new Object[] {});
					this.showFormObject(Long.toString(newId), false, true, caption);
				}
				break;
			default:
				break;

		}
	}

	/**
	 * Only a Yes result acts, and only for the listed callback ids. The deletes run here and not
	 * in actionDelete, so they re-read the selection and the current node at confirmation time.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (MessageBoxResult.Yes == evt.getResult()) {
			switch (evt.getCallBackId()) {
				case "delete_catalog":
					deleteCatalog(getCurrentNodeId());
					break;
				case "delete_object":
					deleteObject(getCurrentNodeId());
					break;
				case "callbackid_del_confirm":
					actionDeleteResult();	// 基础资料模型删除
					break;
				case "callbackid_del_basicdata_confirm":
					actionDeleteBasicDataResult();	// 动态实体删除，前端列表有筛选的删除
					break;
				case "callbackid_copyval":
					openCopyFormPage();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Used to push the "download" client action after an export.
	 */
	@Override
	public IClientViewProxy getClientViewProxy() {
		return this.getView().getService(IClientViewProxy.class);
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 表格字段更新缓存
		String propertyName = e.getProperty().getName();
		// The property name is taken once for the whole change set. Only rows whose entity type is
		// entryentity are cached, and changes without a data entity are skipped.
		for (ChangeData changeData : e.getChangeSet()) {
			DynamicObject dataEntity = changeData.getDataEntity();
			if (dataEntity == null) {
				continue;
			}
			String name = dataEntity.getDataEntityType().getName();
			if ("entryentity".equals(name)) {
				cacheEntryentityChangeData(changeData, propertyName);
			}
		}
	}

	/**
	 * Records one grid cell change in the page cache, to be used when saving. Old and new values
	 * are compared as strings, with null treated as "", so null to "" counts as no change and
	 * returns early. A row whose id is 0 is keyed by its sourceid instead: id 0 with sourceid 55
	 * is keyed 55.
	 */
	private void cacheEntryentityChangeData(ChangeData changeData, String propertyName) {
		DynamicObject dataEntity = changeData.getDataEntity();
		String oldValue = changeData.getOldValue() == null ? "" : changeData.getOldValue().toString();
		String newValue = changeData.getNewValue() == null ? "" : changeData.getNewValue().toString();
		ObjectMapper objectMapper = new ObjectMapper();
		if (newValue.equals(oldValue))
			return;
		long id = dataEntity.getLong("id");
		long sourceid = dataEntity.getLong("sourceid");
		long catalogid = dataEntity.getLong("catalogid");
		if (id == 0){
			id = sourceid;
		}
		int rowIndex = changeData.getRowIndex();
		// The cache holds a JSON array. The JSON parse yields generic maps, so each element is
		// converted to ModelEntryGridChange with Jackson before ManageHelper merges in this
		// change. The list is then written back whole, replacing the previous value.
		String changeStr = getPageCache().get("entryentity_change_cache");
		List<ModelEntryGridChange> list = new ArrayList<>();
		if (StringUtils.isNotEmpty(changeStr)) {
			List strList = SerializationUtils.fromJsonString(changeStr, List.class);
			list = (List<ModelEntryGridChange>) strList.stream().map(c -> objectMapper.convertValue(c, ModelEntryGridChange.class)).collect(Collectors.toList());
		}
		ManageHelper.setCacheEntryentityChangeData(list, id, newValue, sourceid, catalogid, propertyName, rowIndex);
		getPageCache().put("entryentity_change_cache", SerializationUtils.toJsonString(list));
	}

	/***
	 * 搜索树节点
	 */
	private void searchap(SearchEnterEvent evt) {
		// The text is trimmed and lowercased before matching. The inherited leftSearch walks the
		// tree root cached by ManageTreeHelper, not the data source, so nodes missing from that
		// cached tree cannot be found.
		String text = evt.getText().trim().toLowerCase();
		TreeNode root = ManageTreeHelper.getCacheLefTreeRoot(this);
		TreeView treeView = getView().getControl("treeviewap");
		leftSearch(treeView, root, text);
	}

	/***
	 * 删除目录
	 */
	private void deleteCatalog(String nodeId) {
		// Deletes a catalog and every catalog in the id list from getNodeAllChildId. A node that
		// cannot be found throws KDBizException, and a node whose parent id is "0" or "" is
		// treated as the root and refused.
		TreeNode currentNode = ManageTreeHelper.getSelectedNode(nodeId, this);
		if (currentNode == null) {
			throw new KDBizException(ResManager.loadKDString("节点信息获取失败。", "ManageListPlugin_6", "epm-epbs-formplugin", new Object[] {}));
		}
		String parentId = currentNode.getParentid();
		if ("0".equals(parentId) || "".equals(parentId)) {
			getView().showTipNotification(ResManager.loadKDString("不可删除根节点。", "ManageListPlugin_10", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		List<Long> childNodeIds = ManageTreeHelper.getNodeAllChildId(nodeId);
		// With an empty id list, nothing is deleted and no message is shown. The delete is refused
		// if any definition in epbs_basedataobject has its catalog in the list.
		if (!childNodeIds.isEmpty()) {
			QFBuilder qb;
			qb = new QFBuilder("catalog", "in", childNodeIds);
			if (QueryServiceHelper.exists("epbs_basedataobject", qb.toArrays())) {
				getView().showTipNotification(ResManager.loadKDString("当前节点或下级子节点存在基础资料实体，不可删除。", "ManageListPlugin_7", "epm-epbs-formplugin", new Object[] {}));
				return;
			}
			qb = new QFBuilder("id", "in", childNodeIds);
			// Numbers are read before the delete, because afterwards the rows are gone; one log
			// entry is then written for each deleted catalog.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_basedatacatalog", "number", qb.toArrays());
			DeleteServiceHelper.delete("epbs_basedatacatalog", qb.toArrays());
			if (dynamicObjects != null && dynamicObjects.size() > 0) {
				for (int i = 0; i < dynamicObjects.size(); i++) {
					DynamicObject dynamicObject = dynamicObjects.get(i);
					OperationLogUtil.writeLog(getBizAppId(), "epbs_basedatacatalog", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(dynamicObject.getString("number")));
				}
			}
			// The tree is rebuilt with no focus, since the deleted node can no longer be focused,
			// and then everything is refreshed.
			this.initTree(null);
			this.refrush();
		}
	}
	/***
	 * 删除基础资料
	 */
	private void deleteObject(String nodeId) {
		// Deletes the definition whose id is the node id, parsed as a long, directly through
		// DeleteServiceHelper. This path writes no operation log and runs no delete operation; a
		// node that cannot be found throws KDBizException.
		TreeNode currentNode = ManageTreeHelper.getSelectedNode(nodeId, this);
		if (currentNode == null) {
			throw new KDBizException(ResManager.loadKDString("节点信息获取失败。", "ManageListPlugin_6", "epm-epbs-formplugin", new Object[] {}));
		}
		long id = Long.parseLong(currentNode.getId());
		QFBuilder qb = new QFBuilder("id", "=", id);
		DeleteServiceHelper.delete("epbs_basedataobject", qb.toArrays());
		this.refrush();
	}

	/**
	 * Takes the focused node id from the tree's own state, not from the event.
	 */
	protected void treeOnClick(TreeView tree) {
		String nodeId = tree.getTreeState().getFocusNodeId();
		this.treeOnCommonClick(nodeId);
	}

	/**
	 * Dropping the change cache and the search filter discards unsaved grid edits and the active
	 * filter whenever the node changes. The four tree buttons are enabled before the checks, so a
	 * null or "0" node id returns with them enabled.
	 */
	protected void treeOnCommonClick(String nodeId) {
		getPageCache().remove("entryentity_change_cache");	// 表格变更缓存
		getPageCache().remove("search_filter_cache");	// 筛选条件存储
		IFormView view = this.getView();
		view.setEnable(Boolean.TRUE, "btnaddcatalog", "btnadd", "btnedit", "btndel");
		if (nodeId == null || "0".equals(nodeId)) {
			return;
		}
		TreeNode treeNode = ManageTreeHelper.getSelectedNode(nodeId, this);
		// The node type decides the view. For "dataset", the grid layout is chosen from the
		// definition's stored type and page 0 is loaded. For "catalog", all buttons including
		// add-sub are enabled. Any other type enables only the add-catalog button. In both
		// non-dataset cases the grid is hidden and the bill list is shown and refreshed; an empty
		// type changes nothing more.
		Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
		String type = dataMap.get("type");
		if (!StringUtils.isEmpty(type)) {
			if ("dataset".equals(type)) {
				this.setVisibleBasicDataObject(getObjectType(dataMap.get("id")));
				this.refreshEntry(0,true);
			} else {
				if ("catalog".equals(type)) {
					view.setEnable(Boolean.TRUE, "btnaddcatalog", "btnadd", "btnedit", "btndel", "baritemaddsub");
				} else {
					view.setEnable(Boolean.TRUE, "btnaddcatalog");
					view.setEnable(Boolean.FALSE, "btnadd", "btnedit", "baritemaddsub");
				}
				view.setVisible(Boolean.FALSE, "baritemsave", "barimport", "entryentity", "labeldown", "imageapdown", "labelup", "imageapup", "buttonpanel");
				view.setVisible(Boolean.TRUE, "btn_enable", "billlistap", "baritemdel", "barcopy", "baritemaddsub", "barupdate");
				this.refreshBillList();
			}
		}
	}
	/***
	 * 刷新动态单据
	 */
	protected void refreshEntry(int pageRow, boolean flag) {
		// Clears pending grid edits first, so callers that must keep edits have to save before
		// calling. Only "dataset" nodes load anything; for other node types the grid is left as it
		// is. After loading, the cached page size is applied again to the grid control.
		getPageCache().remove("entryentity_change_cache");	// 如果当前写了，就删除存在缓存中的数据
		String nodeId = this.getCurrentNodeId();
		if (nodeId == null) {
			return;
		}
		TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
		Map<String, String> dataMap = (Map<String, String>) node.getData();
		String type = dataMap.get("type");
		if (!StringUtils.isEmpty(type)) {
			if ("dataset".equals(type)) {
				loadEntryentity(dataMap.get("id"), dataMap.get("parentid"), dataMap.get("name"), pageRow, flag);
				String pagerowCacheStr = getPageCache().get("pagerow_cache");	// 处理缓存中的pageRow
				if (!StringUtils.isBlank(pagerowCacheStr)) {
					ManageEntryGridControl grid = (ManageEntryGridControl) getView().getControl("entryentity");
					grid.setPageRows(Integer.parseInt(pagerowCacheStr));
				}
			}
		}
	}

	/***
	 * 加载动态实体
	 */
	protected void loadEntryentity(String objectId, String catalogId, String name, int pageRow, boolean flag) {
		// Removes the cached grid model before building a new one; createEntryGridModel stores it
		// again under the same key. The grid rows are cleared before the body is rebuilt.
		getPageCache().remove("entry_grid_model");
		ManageEntryGridControl grid = (ManageEntryGridControl) getView().getControl("entryentity");
		grid.setPlugin(this);
		ModelEntryGrid entryGridModel = createEntryGridModel(objectId, catalogId, grid,  name); // 根据参数处理数据
		DynamicObject billObj = getModel().getDataEntity(true);
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		rows.clear();
		createDocumentBody(entryGridModel, grid, pageRow, flag);
	}
	/***
	 * 根据前端筛选条件刷新数据
	 */
	private boolean createDocumentBody(ModelEntryGrid entryGridModel, ManageEntryGridControl grid, int pageRowData, boolean flag) {
		// 获取默认值，及page，rows
		DynamicObject billObj = getModel().getDataEntity(true);
		// Fills the grid with the first page of the model's data. Before that, a query with a null
		// filter is run only to find out whether the source entity exists. Any Throwable there
		// shows a tip naming the entity and returns false, leaving the grid empty because the rows
		// were already cleared.
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		rows.clear();
		String entityName = entryGridModel.getEntityName();
		try {
			if (!StringUtils.isBlank(entityName)) {
				// 判端基础资料实体是否存在(防止类型为1的时候实体字段无法定位)
				QueryServiceHelper.exists(entityName, null);
			}
		} catch (Throwable ex) {
			getView().showTipNotification(String.format(ResManager.loadKDString("基础资料”%s“内容缺失，请检查。", 	"ManageListPlugin_11", "epm-epbs-formplugin", new Object[] {}), entityName));
			return false;
		}
		// A non-zero pageRowData overrides the page size and is cached. With 0, the cached size is
		// used, or the grid's default is cached when none exists. For example, 0 with a cached
		// "50" gives 50, and 20 gives 20 and replaces the cache with "20".
		int pageRow = grid.getPageRow();
		int rowCount = ManageHelper.setTotal(entryGridModel);
		if(pageRowData != 0){ // 每页默认多少行不为0时
			pageRow = pageRowData;
			getPageCache().remove("pagerow_cache");
			getPageCache().put("pagerow_cache", String.valueOf(pageRow));
		}else{
			String pagerowCacheStr = getPageCache().get("pagerow_cache");
			if(StringUtils.isBlank(pagerowCacheStr)){
				getPageCache().put("pagerow_cache", String.valueOf(pageRow));
			} else {
				pageRow = Integer.parseInt(pagerowCacheStr);
				getPageCache().put("pagerow_cache", String.valueOf(pageRow));
			}
		}
		// Only rows 0 to pageRow-1 are built. The entity state receives the full count from
		// setTotal, the page size and start index 0, so the grid's pager shows the whole total.
		ManageHelper.createBasicData(entryGridModel, rows, 0, pageRow, this);
		billObj.getDataEntityState().setEntryRowCount("entryentity", rowCount);
		billObj.getDataEntityState().setEntryPageSize("entryentity", pageRow); // 每页行数
		billObj.getDataEntityState().setEntryStartRowIndex("entryentity", 0); // 每页开始行数
		// addBasicData passes false so that it can set the page index itself before anything is
		// redrawn.
		if(flag){
			this.getView().updateView();
		}
		return true;
	}

	/***
	 * 根据页面加载的基础资料实体带出具体的字段、字段类型、选择字段，是否有自定义字段
	 *  @param objectId 基础资料实体
	 *  @param catalogId 目录
	 *  @param grid  表格控件
	 *  @param name 基础资料实体的名称
	 *  ModelEntryGrid 自定义的返回值模型函数
	 * */
	private ModelEntryGrid createEntryGridModel(String objectId, String catalogId, ManageEntryGridControl grid, String name) {
		// Loads the chosen definition and turns its settings into a ModelEntryGrid: source entity,
		// select fields, filters, conversions and custom fields. The definition id is parsed as a
		// long, and a missing definition throws KDBizException naming it. The stale filter rule
		// cache is removed first and is only written again for database and assistant types.
		getPageCache().remove("filterrule_cache");
		String seletFileds = "id,name,type,valuesource,assistanttype,filterrule,strategy,orgfield,entryentity.sourcenumber,entryentity.zname,entryentity.znumber,entryentity.conversion,centryentity.id,centryentity.cnumber,centryentity.cnumber,centryentity.cname,centryentity.mustinput,centryentity.islocked,centryentity.isprimarykey";
		ModelEntryGrid entryGridModel = new ModelEntryGrid();
		DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_basedataobject", seletFileds, new QFilter("id", "=", Long.parseLong(objectId)).toArray());
		if (dys == null || dys.length == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料实体不存在，请刷新列表数据后再操作。", "ManageListPlugin_12", "epm-epbs-formplugin", new Object[] {}), name));
		}
		entryGridModel.setObjectId(Long.parseLong(objectId));
		entryGridModel.setName(name);
		for (DynamicObject dy : dys) {
			String type = dy.getString("type");
			// Database and assistant-data types take their columns from a source entity. The model
			// type adds nothing here. The custom type hides fields by position: with three fields
			// whose keys start with "a", the keys a0, a1 and a2 are hidden, whatever the keys
			// actually are.
			if (BaseDataTypeEnum.DATABASE.getCode().equals(type) || BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
				createDatabaseGridModel(dy, grid, entryGridModel, type);
			}else if(BaseDataTypeEnum.MODEL.getCode().equals(type)){

			} else if(BaseDataTypeEnum.CUSTOM.getCode().equals(type)){
				List<FieldEdit> fieldEdits = grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("a")).collect(Collectors.toList());
				for(int i = 0; i < fieldEdits.size(); i++){
					FieldEdit fieldEdit = fieldEdits.get(i);
					fieldEdit.setVisible("a"+i,false);
				}
			}
			// Custom select fields are added for every type, including the model and custom types.
			createCustomSelectFields(objectId, dy, grid, entryGridModel);
		}
		// The catalog id is the node's "parentid", parsed as a long, so a dataset node must carry
		// a numeric parent id.
		entryGridModel.setCatalogId(Long.parseLong(catalogId));
		entryGridModel.setChangeCacheName("entryentity_change_cache");
		getPageCache().put("entry_grid_model", SerializationUtils.toJsonString(entryGridModel));
		return entryGridModel;
	}

	/**
	 * Adds the custom select fields through ManageHelper, then redraws only the grid so the
	 * changed columns appear.
	 */
	private void createCustomSelectFields(String objectId, DynamicObject dy, ManageEntryGridControl grid, ModelEntryGrid entryGridModel) {
		ManageHelper.createCustomSelectFields(objectId, dy, grid, entryGridModel);
		this.getView().updateView("entryentity");
	}

	/***
	 * 处理页面类型为1，2的数据
	 */
	private void createDatabaseGridModel(DynamicObject dy, ManageEntryGridControl grid, ModelEntryGrid entryGridModel, String type) {
		// For the database type, the source entity name comes from valuesource.id. The assistant
		// type always reads bos_assistantdata_detail and also stores the assistant type number on
		// the model, so ManageHelper can narrow by it.
		String number = dy.getString("assistanttype.number");
		String entityName;
		if (BaseDataTypeEnum.DATABASE.getCode().equals(type)) {
			entityName = dy.getString("valuesource.id"); //entityName
		} else {
			entityName = "bos_assistantdata_detail";
			entryGridModel.setNumber(number);
		}
		entryGridModel.setEntityName(entityName);
		DynamicObjectCollection entryEntity = (DynamicObjectCollection) dy.get("entryentity");
		String selectFields = ManageHelper.getSelectFields(grid, entryEntity, entryGridModel);
		entryGridModel.setSelectFields(selectFields);
		String filterrule = dy.getString("filterrule");
		entryGridModel.setStrategy(dy.getString("strategy"));
		entryGridModel.setOrgfield(dy.getLong("orgfield.id"));
		// The raw filter rule is cached, and the search filter cached by searchData is read here,
		// so a search takes effect only through a model rebuild via refreshEntry.
		getPageCache().put("filterrule_cache", filterrule);
		String searchFilterStr = getPageCache().get("search_filter_cache");
		ManageHelper.getFilterRule(entryGridModel, filterrule, searchFilterStr,entityName,number);
		entryGridModel.setConversionMap(ManageHelper.getConversionMapData(entryEntity, entityName));
	}

	/***
	 * 设置启用/禁用
	 */
	private void setStatus(boolean status) {
		// Sets "enable" to "1" to enable or "2" to disable on the rows returned by the inherited
		// getSelectedTempDynaObjs. A null return means no selection; the tip message is passed in,
		// and nothing else happens. After saving, one log entry is written per record by number, a
		// success message is shown and the bill list is reloaded.
		DynamicObject[] tempObjs;
		tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "ManageListPlugin_13", "epm-epbs-formplugin", new Object[] {}));
		if (tempObjs != null) {
			for (DynamicObject tempObj : tempObjs) {
				tempObj.set("enable", status ? "1" : "2");
			}
			try {
				SaveServiceHelper.save(tempObjs);
			} catch (Exception e) {
				throw e;
			}
			if (status) {
				for (DynamicObject tempObj : tempObjs) {
					OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber(tempObj.getString("number")));
				}
				getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ManageListPlugin_16", "epm-epbs-formplugin", new Object[] {}));
			} else {
				for (DynamicObject tempObj : tempObjs) {
					OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber(tempObj.getString("number")));
				}
				getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ManageListPlugin_19", "epm-epbs-formplugin", new Object[] {}));
			}
			this.refreshBillList();
		}

	}
	/***
	 *  刷新
	 */
	public void refrush() {
		// The loading mask is hidden in finally, even when a step throws. Leftover temporary data
		// is removed first, then the tree is rebuilt around the current focus and the bill list
		// and grid are reloaded. Reloading the grid discards unsaved edits.
		getView().showLoading(new LocaleString(ResManager.loadKDString("刷新中...", "ManageListPlugin_46", "epm-epbs-formplugin", new Object[] {})));
		try {
			deleteSurplus();
			String focusNodeId = getCurrentNodeId();
			this.initTree(focusNodeId);
			this.refreshBillList();
			this.refreshEntry(0, true);
		} finally {
			getView().hideLoading();
		}

	}

	/***
	 *  判断动态实体是否有选中的记录
	 */
	private void actionDelete() {
		// Only asks for confirmation; the delete itself runs in confirmCallBack. On a dataset node
		// the selected grid rows are counted and the callback is callbackid_del_basicdata_confirm.
		// On any other node the checked bill list rows are counted and the callback is
		// callbackid_del_confirm. A blank node id or an empty type does nothing.
		String nodeId = getCurrentNodeId();
		if (!StringUtils.isBlank(nodeId)) {
			TreeNode treeNode = ManageTreeHelper.getSelectedNode(nodeId, this);
			Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
			String type = dataMap.get("type");
			if (!StringUtils.isEmpty(type)){
				if("dataset".equals(type)){
					// 基础资料实体
					ManageEntryGridControl grid = (ManageEntryGridControl) getView().getControl("entryentity");
					int selectRows[] = grid.getSelectRows();
					if (selectRows == null || selectRows.length == 0) {
						getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ManageListPlugin_20", "epm-epbs-formplugin", new Object[] {}));
						return;
					}
					getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后无法恢复，确定要删除该记录吗？", "ManageListPlugin_21", "epm-epbs-formplugin", new Object[]{}), selectRows.length), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("callbackid_del_basicdata_confirm", this));
				}else{ // 基础资料模型
					BillList billList = (BillList) getView().getControl("billlistap");
					Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
					if (selectedIds == null || selectedIds.length == 0) {
						getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ManageListPlugin_20", "epm-epbs-formplugin", new Object[] {}));
						return;
					}
					getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后无法恢复，确定要删除该记录吗？", "ManageListPlugin_21", "epm-epbs-formplugin", new Object[]{}), selectedIds.length), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("callbackid_del_confirm", this));
				}
			}
		}
	}
	/***
	 * 删除动态实体选中的数据
	 */
	private void actionDeleteBasicDataResult() {
		// Reads the grid selection again at confirmation time. Rows the model cannot return are
		// skipped when ids are collected. The selected rows are removed from the grid model before
		// the database delete.
		String msg = "";
		ManageEntryGridControl grid = (ManageEntryGridControl) getView().getControl("entryentity");
		int selectRows[] = grid.getSelectRows();
		List<Long> ids = Lists.newArrayListWithExpectedSize(selectRows.length);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRows[i]);
			if (entryRowEntity != null) {
				ids.add(entryRowEntity.getLong("id"));
			}
		}
		if(selectRows.length > 0){ // 表格删除选中的行
			getModel().deleteEntryRows("entryentity", selectRows);
		}
		if (ids.size() > 0) {
			try {
				// All collected ids are deleted from epbs_basedata within TXUtils.required, and
				// the success count is the number of ids collected.
				TXUtils.required(txhandle -> {
					QFilter filter = new QFilter("id", "in", ids);
					DeleteServiceHelper.delete("epbs_basedata", filter.toArray());
				});
				msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ManageListPlugin_22", "epm-epbs-formplugin", new Object[] {}), ids.size());
				getView().showSuccessNotification(msg);
			} catch (Exception e) {
				throw e;
			}
		}
		String nodeId = getCurrentNodeId();
		TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
		Map<String, String> dataMap = (Map<String, String>) node.getData();
		// One log entry, carrying the dataset number, is written whenever the node data map is not
		// empty, even if no id was collected.
		if (dataMap.size() > 0) {	// 记录日志  type ： delete
			OperationLogUtil.writeLog(getBizAppId(), "epbs_basedata", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(dataMap.get("dataset_number")));
		}
		deleteSurplus();
		refreshEntry(0, true);	// 刷新动态单据
	}

	/***
	 * 删除勾选数据
	 */
	private void actionDeleteResult() {
		// Deletes the checked definitions through the "delete" operation of epbs_basedataobject
		// rather than directly. Numbers are read first so each can be logged after a success. On
		// failure, one failure log is written if validation errors exist, and the operation result
		// is shown. Either way the page is fully refreshed.
		BillList billList = (BillList) getView().getControl("billlistap");
		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		QFilter qFilter = new QFilter("id", "in", ids);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_basedataobject", "number", new QFilter[] { qFilter });
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "epbs_basedataobject", ids, OperateOption.create());
		if (operationResult.isSuccess()) {
			if (dynamicObjects != null && dynamicObjects.size() > 0) {
				for (int i = 0; i < dynamicObjects.size(); i++) {
					DynamicObject dynamicObject = dynamicObjects.get(i);
					OperationLogUtil.writeLog(getBizAppId(), "epbs_basedataobject", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(dynamicObject.getString("number")));
				}
			}
			getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s条数据。", "ManageListPlugin_22", "epm-epbs-formplugin", new Object[] {}), ids.length));
		} else {
			ValidateResultCollection validateResult = operationResult.getValidateResult();
			List<ValidateResult> validateErrors = validateResult.getValidateErrors();
			if (validateErrors != null && validateErrors.size() > 0) {
				OperationLogUtil.writeLog(getBizAppId(), "epbs_basedataobject", OperationTypeEnum.DELETE, OperationMsgUtil.getFailStatus());
			}
			OperationResultUtil.showOperationResult(getView(), operationResult);
		}
		this.refrush(); // 刷新
	}
	/**
	 * Reads the stored type of a definition. A missing record gives "", which
	 * setVisibleBasicDataObject treats as a non-custom type. A non-numeric id throws
	 * NumberFormatException.
	 */
	@Override
	public String getObjectType(String id) {
		String type = "";
		QFilter nqFilter = new QFilter("id", "=", Long.parseLong(id));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedataobject", "type", new QFilter[] { nqFilter });
		if(dynamicObject != null){
			type = dynamicObject.getString("type");
		}
		return type;
	}

	/**
	 * The custom type removes leftover temporary data, shows the grid with save, import and the
	 * button panel, and hides the bill list and list actions. It also hides baritemaddsub but
	 * leaves it enabled. Every other type shows the grid with the down-arrow controls and hides
	 * the button panel. In both cases the update item is hidden and the tree buttons are disabled
	 * while a dataset is open.
	 */
	@Override
	public void setVisibleBasicDataObject(String type) {
		if (BaseDataTypeEnum.CUSTOM.getCode().equals(type)) {
			deleteSurplus();
			getView().setVisible(Boolean.TRUE, "baritemsave", "barimport", "entryentity", "buttonpanel");
			getView().setVisible(Boolean.FALSE, "btn_enable", "billlistap", "barcopy", "labeldown", "imageapdown", "labelup", "imageapup", "baritemaddsub", "baritemdel");
			getView().setEnable(Boolean.TRUE, "baritemaddsub");
		} else {
			getView().setVisible(Boolean.TRUE, "baritemsave", "barimport", "entryentity", "labeldown", "imageapdown");
			getView().setVisible(Boolean.FALSE, "baritemaddsub", "baritemdel", "btn_enable", "billlistap", "barcopy", "labelup", "imageapup", "buttonpanel");
		}
		getView().setVisible(Boolean.FALSE, "barupdate"); // 修改按钮隐藏
		getView().setEnable(Boolean.FALSE, "btnaddcatalog", "btnadd", "btnedit", "btndel");
	}

	/***
	 * 根据节点类型，新增基础资料实体或动态单据数据
	 */
	private void addDataByType() {
		// A null or empty node data map does nothing. A "catalog" node opens the definition form
		// for that node with the first flag set; any other typed node adds a grid row.
		String nodeId = getCurrentNodeId();
		TreeNode currentNode = ManageTreeHelper.getSelectedNode(nodeId, this);
		Map<String, String> dataMap = (Map<String, String>) currentNode.getData();
		if (dataMap == null || dataMap.size() <= 0) {
			return;
		}
		String type = dataMap.get("type");
		if (!StringUtils.isEmpty(type)) {
			if ("catalog".equals(type)) {
				showFormObject(nodeId, true, false, "");
			} else {
				addBasicData();
			}
		}
	}
	/***
	 * 添加一行数据
	 */
	private void addBasicData(){
		// Adds one row to the open dataset. A new id is generated for a record that is written
		// only when the last page is exactly full. The page count i is the ceiling of total rows
		// over the grid's page size: 45 rows at 20 per page leave remainder 5, so i = 3.
		String nodeId = getCurrentNodeId();
		long[] longs = DBServiceHelper.genLongIds("epbs_basedata", 1);
		DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
		dataSet.set("id", longs[0]);
		if (nodeId != null) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
			DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
			int pageRow = entryGrid.getPageRow();
			DynamicObject billObj = getModel().getDataEntity(true);
			Integer entryRowCount = billObj.getDataEntityState().getEntryRowCount("entryentity");
			int remainder = entryRowCount % pageRow;
			int i = entryRowCount / pageRow;
			if (remainder != 0) {
				i += 1;
			}
			int sourceSize = getModel().getEntryEntity("entryentity") == null ? 0 : getModel().getEntryEntity("entryentity").size();
			String changeStr = getPageCache().get("entryentity_change_cache");
			// With pending edits cached, the add is refused when sourceSize*i+1 exceeds i*pageRow.
			// With i = 3 and pageRow 20, sourceSize 20 gives 61 > 60 and is refused, while
			// sourceSize 5 gives 16 and passes.
			if(StringUtils.isNotEmpty(changeStr) && (sourceSize * i + 1) > i*pageRow){
				getView().showTipNotification(ResManager.loadKDString("数据发生变化,请先进行保存。", "ManageListPlugin_24", "epm-epbs-formplugin", new Object[] {}));
				return;
			}
			// A full current page that is also the last page, while the total is not a multiple of
			// the page size, is refused until that page is saved.
			if((sourceSize == pageRow) && (i == dynamicObjects.getPageIndex()) && entryRowCount != (i * pageRow)){ // 当前行sourceSize = 每页多少行,i:总共有多少页,最大页数就是多少页的时候
				getView().showTipNotification(ResManager.loadKDString("请先保存当前页数据。", "ManageListPlugin_25", "epm-epbs-formplugin", new Object[] {}));
				return;
			}
			// A total that is an exact multiple of the page size, zero included, leaves no free
			// slot on the last page. The new record is saved at once as type "1" with the current
			// user as creator and modifier, and the grid is reloaded without a redraw. For 40 rows
			// at 20 per page, i = 2, and the grid moves to page 3.
			if(entryRowCount == (i * pageRow)) {
				List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(1);
				TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
				Map<String, String> dataMap = (Map<String, String>) node.getData();
				dataSet.set("objectid", Long.parseLong(dataMap.get("id")));
				dataSet.set("catalogid", Long.parseLong(dataMap.get("parentid")));
				dataSet.set("type", "1");
				dataSet.set("creator", Long.parseLong(RequestContext.get().getUserId()));
				dataSet.set("createtime", TimeServiceHelper.now());
				dataSet.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
				dataSet.set("modifytime", TimeServiceHelper.now());
				dataSets.add(dataSet);
				// 直接保存
				SaveServiceHelper.save(dataSets.toArray(new DynamicObject[] {}));
				this.refreshEntry(pageRow, false); // 直接刷新
				entryGrid.setPageIndex(i + 1); // 当前页已满，新数据在下一页
			} else {
				// Otherwise the new row is created in the model on the last page. When the visible
				// page is full, the grid first moves to page i and sourceSize becomes the
				// remainder, so with 45 rows at 20 per page the row lands at index 5. It gets a
				// global id, the dataset's object id and its catalog id, and is only saved later
				// by saveBasicData.
				if(sourceSize == pageRow) { // sourceSize = pageRow的时候不存在修改的情况，所以存入缓存中也不存在数据
					entryGrid.setPageIndex(i);
					sourceSize = entryRowCount % pageRow;
				}
				getModel().batchCreateNewEntryRow("entryentity", 1);
				dynamicObjects = getModel().getEntryEntity("entryentity");
				DynamicObject entry= dynamicObjects.get(sourceSize);
				TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
				Map<String, String> dataMap = (Map<String, String>) node.getData();
				entry.set("id", GlobalIdUtil.genGlobalLongId());
				entry.set("objectid", Long.parseLong(dataMap.get("id")));
				entry.set("catalogid", Long.parseLong(dataMap.get("parentid")));
			}
		}
	}

	/***
	 * 新增数据
	 */
	private void saveBasicData() {
		// Saves the grid rows that the entry collection reports as inserted; when there are none,
		// it shows "no change" and writes nothing. Shown and actual field lists must both be
		// non-empty and of equal size, because checkBasicData maps one onto the other by index.
		// Otherwise a failure is logged with both lists and an error is shown. A null field model
		// stops silently.
		DynamicObject billObj = getModel().getDataEntity(true);
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		List<DynamicObject> insertRows = rows.getInsertRows();
		if(insertRows == null || insertRows.size() == 0){
			getView().showSuccessNotification(ResManager.loadKDString("数据无变化。", "ManageListPlugin_26", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		ModelCustomSelectField customSelectFieldModel = getCustomSelectFieldModel();
		if(customSelectFieldModel == null){
			return;
		}
		List showField = customSelectFieldModel.getShowField();
		List actualField = customSelectFieldModel.getActualField();
		if(CollectionUtils.isEmpty(showField) || CollectionUtils.isEmpty(actualField) || showField.size() != actualField.size()){
			OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.SAVE, new MultiLangEnumBridge("新增保存失败，原因：展示字段%1$s，实际字段%2$s。", "ManageListPlugin_30", "epm-epbs-formplugin", new Object[] {showField, actualField}));
			getView().showErrorNotification(ResManager.loadKDString("保存失败。", "ManageListPlugin_31", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		List<DynamicObject>  dataSets = Lists.newArrayListWithExpectedSize(insertRows.size());
		// A false result means validation already showed its tip, so nothing is saved.
		boolean saveBasicData = getSaveBasicData(insertRows, showField, actualField, dataSets);
		if(!saveBasicData){
			return;
		}
		// After saving, the change cache and leftover temporary data are removed before the
		// reload, so old edits are not merged again into the next save.
		SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
		getPageCache().remove("entryentity_change_cache");	// 保存成功，就删除存在缓存中的数据
		deleteSurplus();	// 删除所有空的页面临时数据,避免数据重复
		String nodeId = getCurrentNodeId();
		TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
		Map<String, String> dataMap = (Map<String, String>) node.getData();
		if(dataSets.size() > 0) { // 记录日志
			if (dataMap.size() > 0) {
				OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(dataMap.get("dataset_number")));
			}
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ManageListPlugin_29", "epm-epbs-formplugin", new Object[] {}));
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("数据无变化。", "ManageListPlugin_26", "epm-epbs-formplugin", new Object[] {}));
		}
		this.refreshEntry(0, true);	// 刷新动态单据
	}
	/***
	 * 获取DynamicObject数据
	 */
	private boolean getSaveBasicData(List<DynamicObject> rows, List showField, List actualField, List<DynamicObject> dataSets) {
		// Validates first and only then lets ManageHelper fill dataSets from the rows, the field
		// mapping and the cached change JSON. An empty row list returns false with no message.
		if(rows == null || rows.size() == 0){
			return false;
		}
		boolean flag = checkBasicData(rows, showField, actualField);
		if(flag){
			String changeStr = getPageCache().get("entryentity_change_cache");
			ManageHelper.createSaveBasicData(changeStr, rows, showField, actualField, dataSets);
		}
		return flag;
	}
	/***
	 * 校验数据
	 */
	private boolean checkBasicData(List<DynamicObject> update, List showField, List actualField) {
		// Checks the rows against the grid model's rules. Without custom select fields, everything
		// passes. Otherwise one field "b0", "b1", and so on is checked per comma-separated entry:
		// "x,y,z" checks b0, b1 and b2.
		boolean flag = true;
		ModelEntryGrid entryGridModel = getEntryGridModel();
		List mustinputList = entryGridModel.getMustinputList();
		String customSelectFields = entryGridModel.getCustomSelectFields();
		List isprimarykeyList = entryGridModel.getIsprimarykeyList();
		if(StringUtils.isBlank(customSelectFields)){
			return true;
		}
		Set<String> pkSet = Sets.newHashSetWithExpectedSize(update.size());
		String[] split = customSelectFields.split(",");
		for (int i = 0; i < update.size(); i++) {
			DynamicObject dynamicObject = update.get(i);
			for (int s = 0; s < split.length; s++) {
				String field = "b" + s;
				String fieldData = dynamicObject.getString(field);
				String type = dynamicObject.getString("type");
				// A blank value in a required field stops at the first such cell with a single
				// tip.
				if(mustinputList.contains(field) && StringUtils.isBlank(fieldData)){
					getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "ManageListPlugin_32", "epm-epbs-formplugin", new Object[] {}));
					return false;
				}
				// The values of every primary-key field in every row go into one set, so a
				// repeated value inside this batch fails. For rows of type "1", the key is also
				// looked up in epbs_basedata, in its actual column under the same objectid.
				if(isprimarykeyList.contains(field)){
					if (!pkSet.add(fieldData)) {
						getView().showTipNotification(String.format(ResManager.loadKDString("主键字段值\"%s\"不能重复。", "ManageListPlugin_33", "epm-epbs-formplugin", new Object[] {}), fieldData));
						return false;
					}
					String selectFiles = (String) actualField.get(showField.indexOf(field));
					if (StringUtils.isNotEmpty(selectFiles) && "1".equals(type)) { // 构件数据库的时候才校验数据的是否有重复的主键
						QFilter filter = new QFilter(selectFiles, "=", String.valueOf(fieldData));
						filter.and(new QFilter("objectid", "=", dynamicObject.getLong("objectid")));
						boolean existRepeatNumber = QueryServiceHelper.exists("epbs_basedata", new QFilter[] { filter });
						if (existRepeatNumber) {
							getView().showTipNotification(String.format(ResManager.loadKDString("主键字段值\"%s\"不能重复。", "ManageListPlugin_33", "epm-epbs-formplugin", new Object[] {}), fieldData));
							return false;
						}
					}
				}
			}
		}
		return flag;
	}

	/***
	 * 模型表格控件操作
	 */
	private ModelCustomSelectField getCustomSelectFieldModel() {
		// With no current node, an empty new model is returned rather than null; otherwise the
		// result of ManageHelper.getCustomSelectFieldModel is returned, which saveBasicData checks
		// for null.
		ModelCustomSelectField customSelectFieldModel = new ModelCustomSelectField();
		String nodeId = getCurrentNodeId();
		if (nodeId != null) {
			TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
			Map<String, String> dataMap = (Map<String, String>) node.getData();
			String objectId = dataMap.get("id");
			String name = dataMap.get("name");
			customSelectFieldModel = ManageHelper.getCustomSelectFieldModel(objectId, name);
		}
		return customSelectFieldModel;

	}

	/***
	 * 判读当前处于哪个环境下，导出基础资料数据
	 */
	public void exportData() {
		// A dataset node exports through the background task in handleDysData; any other typed
		// node exports the bill list rows at once. The finally block hides the loading mask even
		// on the early return for a null node.
		getView().showLoading(new LocaleString(ResManager.loadKDString("导出中...", "ManageListPlugin_34", "epm-epbs-formplugin", new Object[] {})));
		try {
			String nodeId = getCurrentNodeId();
			if (nodeId == null) {
				return;
			}
			TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
			Map<String, String> dataMap = (Map<String, String>) node.getData();
			String type = dataMap.get("type");
			if (!StringUtils.isEmpty(type)) {
				if ("dataset".equals(type)) {
					handleDysData();
				} else {
					exportDataObject(nodeId);
				}
			}
		} finally {
			getView().hideLoading();
		}
	}

	/***
	 * 导出基础资料数据
	 */
	private void exportDataObject(String nodeId) {
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Starts from the same node filter as the bill list; checked rows narrow the export to
		// their ids, and with no rows checked the whole node is exported.
		QFilter qFilter = getQFilter(nodeId);
		if(selectedRows.size() > 0){
			Set<Object> collect = selectedRows.stream().map(c -> c.getPrimaryKeyValue()).collect(Collectors.toSet());
			qFilter.and(new QFilter("id", "in", collect));
		}
		List<ListField> listFields = billList.getListFields();
		List<String> headerList = Lists.newArrayListWithExpectedSize(listFields.size());
		List<String> showHeadList = Lists.newArrayListWithExpectedSize(listFields.size());
		Map<String, HashMap<String, String>> conversionMap = new HashMap<>();
		EntityMetadata metadata = new EntityMetadata("epbs_basedataobject");
		// Each list column becomes one export column keyed by its field name, with a value
		// conversion map when ManageHelper builds a non-empty one. The two source-object columns
		// get fixed headers, and every other column uses its field's display name.
		listFields.stream().forEach(c -> {
			String fieldName = c.getFieldName();
			HashMap<String,String> map = ManageHelper.createConversionMap(fieldName, metadata);
			if(map != null && map.size() > 0){
				conversionMap.put(fieldName, map);
			}
			headerList.add(fieldName);
			// 源对象名称
			if("valuesource.name".equals(fieldName)){
				showHeadList.add(ResManager.loadKDString("源对象名称", "ManageListPlugin_35", "epm-epbs-formplugin", new Object[] {}));
			}else if("valuesource.number".equals(fieldName)){	// 源对象编码
				showHeadList.add(ResManager.loadKDString("源对象编码", "ManageListPlugin_36", "epm-epbs-formplugin", new Object[] {}));
			}else{
				LocaleString displayName = c.getSrcFieldProp().getDisplayName();
				showHeadList.add(displayName.getLocaleValue());
			}
		});
		String selectField = String.join(",", headerList);
		// Rows are read in number order, and the timestamp makes the file name differ between
		// exports.
		DynamicObjectCollection exportData = QueryServiceHelper.query("epbs_basedataobject", selectField, qFilter.toArray(), "number");
		String time = DateTimeUtils.format(TimeServiceHelper.now(), "MMddhhmmss");
		String fileName = String.format(ResManager.loadKDString("基础资料实体_%s", "ManageListPlugin_37", "epm-epbs-formplugin", new Object[] {}), time);
		String url = ManageImportHelper.handleExportData(exportData, headerList, showHeadList, Arrays.asList(columnWidths), conversionMap, fileName);	// 构建单据头和值
		TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
		Map<String, String> dataMap = (Map<String, String>) node.getData();
		// A non-empty URL starts the download; an empty URL only writes a failure log. Either log
		// needs a non-empty node data map.
		if (StringUtils.isNotEmpty(url)) {
			if(dataMap.size() > 0){	// 记录日志
				OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(dataMap.get("dataset_number")));
			}
			this.getClientViewProxy().addAction("download", url);
		} else {
			if(dataMap.size() > 0) {	// 记录日志
				OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), OperationTypeEnum.EXPORT, OperationMsgUtil.getExportFailWithNumber(dataMap.get("dataset_number")));
			}
		}
	}

	/***
	 * 动态单据环境下，导出全部或指定数据
	 */
	public void handleDysData() {
		// Builds the export filter from the model's serialized filter string. Checked grid rows
		// add an id filter joined with and. Rows of database or assistant types, which have an
		// entity name, are matched by sourceid, and other rows by id: checked rows with sourceid
		// 11 and 13 add "id in (11, 13)".
		ModelEntryGrid entryGridModel =  getEntryGridModel();
		String entityName = entryGridModel.getEntityName();
		QFilter filter = null;
		if(!StringUtils.isBlank(entryGridModel.getFilterStr())){
			filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());	// entryGridModel 的过滤条件为序列化字符串,在这里转换
		}
		// 表格勾选的数据进行导出，没勾选，导出全部数据
		ManageEntryGridControl grid = (ManageEntryGridControl) getView().getControl("entryentity");
		int selectRows[] = grid.getSelectRows();
		List<Long> ids = Lists.newArrayListWithExpectedSize(selectRows.length);
		if(selectRows.length > 0){
			for (int i = 0; i < selectRows.length; i++) {
				DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRows[i]);
				if(!StringUtils.isBlank(entityName)){	// 1,2的处理方式
					ids.add(entryRowEntity.getLong("sourceid"));
				}else{
					ids.add(entryRowEntity.getLong("id"));
				}
			}
			if (ids.size() > 0) {
				QFilter idFilter = new QFilter("id", "in", ids);
				if(filter == null) {	// 为空的过滤条件直接使用id进行查找
					filter = idFilter;
				}else{
					filter.and(idFilter);
				}
			}
		}
		// The model object read here gets the combined filter, or "" when there is none, before it
		// goes into the task input.
		entryGridModel.setFilterStr(filter == null ? "" : filter.toSerializedString());
		String currentNodeId = getCurrentNodeId();
		TreeNode currentNode = ManageTreeHelper.getSelectedNode(currentNodeId, this);
		Map<String, String> dataMap = (Map<String, String>) currentNode.getData();
		String name = dataMap.get("name");
		String time = DateTimeUtils.format(TimeServiceHelper.now(), "MMddhhmmss");
		String fileName = String.format(ResManager.loadKDString("%1$s基础资料_%2$s", "ManageListPlugin_38", "epm-epbs-formplugin", new Object[] {}), name, time);
		// The task input carries the node id, the file name, the type "export" and the model,
		// serialized with fastjson. The task class is named by string, and its result returns
		// through the "task_export_close_back" case of closedCallBack.
		DivisionBaseDataInput divisionBaseDataInput = new DivisionBaseDataInput();
		divisionBaseDataInput.setId(currentNodeId);
		divisionBaseDataInput.setFileName(fileName);
		divisionBaseDataInput.setType("export");
		divisionBaseDataInput.setModelEntryGrid(entryGridModel);
		DivisionBaseDataTaskInput input = new DivisionBaseDataTaskInput();
		input.setInput(divisionBaseDataInput);
		String jobName = ResManager.loadKDString("基础资料导出进度", "ManageListPlugin_39", "epm-epbs-formplugin", new Object[] {});
		String className = "kd.epm.epbs.business.bd.manage.task.BaseDataDivisionTask";
		ManageHelper.handleDysData(this, this.getView(), JSON.toJSONString(input), className, jobName, "task_export_close_back");
	}

	/***
	 * 批量导入操作
	 */
	public void openBaseDataImport() {
		// Adds the dataset number to the grid model and passes the model as JSON to the modal
		// import form. When that form closes, the "form_import_close" callback reloads the grid.
		ModelEntryGrid entryGridModel =  getEntryGridModel();
		String nodeId = getCurrentNodeId();
		if (nodeId != null) {
			TreeNode node = ManageTreeHelper.getSelectedNode(nodeId, this);
			Map<String, String> dataMap = (Map<String, String>) node.getData();
			String number = dataMap.get("dataset_number");
			entryGridModel.setNumber(number);	// 批量导入字段: number
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epbs_basedataimport");
		showParameter.setCustomParam("entryGridModel",SerializationUtils.toJsonString(entryGridModel));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack(this, "form_import_close");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/***
	 * 复制基础资料实体
	 */
	private void actionCopy() {
		// Needs exactly one checked definition, and a record that no longer exists shows a tip.
		// Name and number get the suffix "_copy", so "ABC" becomes "ABC_copy".
		BillList billList = (BillList) getView().getControl("billlistap");
		Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
		if(selectedIds == null || selectedIds.length != 1){
			getView().showTipNotification(ResManager.loadKDString("请选择一条要复制的数据。", "ManageListPlugin_40", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "epbs_basedataobject");
		if(dynamicObject == null){
			getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ManageListPlugin_41", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		String newNumber = dynamicObject.getString("number").concat("_copy");
		String newName = dynamicObject.getString("name").concat("_copy");
		QFilter qf = new QFilter("number", "=", newNumber);
		// A copied number or name over 50 characters, or a number that already exists, leads to a
		// confirmation that opens the copy form for new values. Otherwise the copy is made at once
		// with empty name and number and a new global id, then opened.
		if(newNumber.length() > 50 || newName.length() > 50 ){	// 编码或名称长度上限为50
			getView().showConfirm(ResManager.loadKDString("您复制生成的变量编码或名称超过制定长度无法保存，是否继续？", "ManageListPlugin_42", "epm-epbs-formplugin", new Object[] {}),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callbackid_copyval", this));
		}else{
			if(QueryServiceHelper.exists("epbs_basedataobject", qf.toArray())){
				getView().showConfirm(ResManager.loadKDString("您复制生成的变量编码已存在，是否继续？", "ManageListPlugin_43", "epm-epbs-formplugin", new Object[] {}),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callbackid_copyval", this));
			}else{
				Long newId = ManageCopyHepler.actionCopy(selectedIds[0], "", "", GlobalIdUtil.genGlobalLongId());
				String caption = ResManager.loadKDString("复制基础资料实体", "ManageListPlugin_5", "epm-epbs-formplugin", new Object[] {});
				this.showFormObject(Long.toString(newId), false, true, caption);
			}
		}
	}

	/**
	 * Checks again for exactly one existing selection and returns silently otherwise. The copy
	 * form opened here is given the source id; closedCallBack's "epbs_basedataobject_copy" case
	 * reads a CopyFormResult.
	 */
	private void openCopyFormPage() {
		BillList billList = getControl("billlistap");
		if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) return;
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "epbs_basedataobject");
		if(dynamicObject == null) return;
		Long oldValId = dynamicObject.getLong("id");
		String title = ResManager.loadKDString("基础资料实体复制", "ManageListPlugin_44", "epm-epbs-formplugin", new Object[]{});
		ManageCopyHepler.openWindow(this.getView(), this, oldValId, title);
	}


	/***
	 * 刷新动态单据，并进行过滤。
	 */
	public void searchData(boolean flag) {
		// The previous filter is removed first; a null from getFlexQfilter leaves no cached
		// filter, which is how reset shows all rows again. createDatabaseGridModel reads the
		// cached filter when refreshEntry rebuilds the model from page 0.
		getPageCache().remove("search_filter_cache");	// 查询条件每次都更新，所以在组装之前
		QFilter qfilter = getFlexQfilter();
		if(qfilter != null){
			getPageCache().put("search_filter_cache",qfilter.toSerializedString());
		}
		if(flag){
			setFilterflexpanelapVisible("barup");
		}
		this.refreshEntry(0, true);
	}

	/**
	 * Setting an empty FilterCondition clears the filter grid; the cached search filter is handled
	 * separately by searchData and treeOnCommonClick.
	 */
	private void clearFilter() {
		FilterGrid filterGrid = (FilterGrid) getView().getControl("filtergridap");
		filterGrid.SetValue(new FilterCondition());
	}

	/***
	 * 初始化树
	 */
	public void initTree(String newId) {
		// Empties the filter grid, then builds the tree through ManageTreeHelper with the
		// page-cache keys for the focused and head nodes and the tree control key. newId is handed
		// on as the node to focus.
		clearFilter();
		ManageTreeHelper dataSetobj = new ManageTreeHelper();
		dataSetobj.setCache_focusnodeid("focusnodeid");
		dataSetobj.setCache_headnodeid("headnodeid");
		dataSetobj.setTreeViewctrlName("treeviewap");
		dataSetobj.initTree(newId, this);
	}

	/**
	 * 修改功能
	 * */
	public void updateData() {
		// Needs exactly one checked row. It opens that record with the same showFormObject
		// arguments that hyperLinkClick uses.
		BillList billList = (BillList) getView().getControl("billlistap");
		Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
		if(selectedIds == null || selectedIds.length != 1){
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ManageListPlugin_45", "epm-epbs-formplugin", new Object[] {}));
			return;
		}
		this.showFormObject(selectedIds[0] + "", false, false, "");
	}

}
