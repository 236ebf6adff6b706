/*
 * Form plugin for a reverse-engineering dialog that builds data models from database tables.
 * registerListener attaches CatalogF7SelectListener to the catalog picker and this class to the
 * database-link picker, which tags that selection dialog with source_app "epm". On "ok" it rejects
 * preset tables and asks for confirmation when models with the same numbers already exist. save
 * then calls the isc service buildTableModel and either lists per-table errors or returns
 * {"msg":"success"} and closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.ResourceTypeEnum;

public class DataModelReverseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The catalog picker listener is built with the DataEntity resource type number.
		BeforeF7SelectListener listener = new CatalogF7SelectListener(this, ResourceTypeEnum.DataEntity.getNumber());
		BasedataEdit catalogF7 = (BasedataEdit)this.getView().getControl("catalog");
		// The catalog control may be absent, whereas the database-link control is used without a
		// null check.
		if(catalogF7 != null){
			catalogF7.addBeforeF7SelectListener(listener);
		}
		BasedataEdit databaselinkF7 = (BasedataEdit) this.getView().getControl("databaselink");
		databaselinkF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("tip", ResManager.loadKDString(
				"注意事项：逆向工程仅支持指定数据源/数据表从数据源中加载对应元数据至数据模型列表中，如您需要对原数据表进行修改(如指定数据表的隐私字段等)，请在反向建模完成后，在数据模型列表打开对应的模型进行修改。",
				"DataModelReverseFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
		// The catalog is preset from the custom parameter passed in by the opening view.
		Object catalog = this.getView().getFormShowParameter().getCustomParam("catalog");
		getModel().setValue("catalog", catalog);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (operationResult != null && !operationResult.isSuccess()) {
			return;
		}
		if ("ok".equals(operateKey)) {
			Long catalogId = (Long) getModel().getValue("catalog_id");
			String table = (String)getModel().getValue("table");
			// table holds comma-separated names, for example "t1,t2" yields two tables; names are
			// not trimmed.
			String[] tables = table.split(",");
			DynamicObject cataLogDy = BusinessDataServiceHelper.loadSingle(catalogId,"iscx_catalog","number");
			String cataLogNumber = cataLogDy.getString("number");
			for(String tableName:tables){
				// A single table that matches a preset model for this catalog aborts the whole
				// operation.
				DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(tableName,cataLogNumber);
				if(dataModelPresetEnum != null){
					getView().showTipNotification(String.format(ResManager.loadKDString("表%s不允许生成数据模型。","DataModelReverseFormPlugin_2","epm-epbs-formplugin",new Object[0]),tableName));
					return;
				}
			}
			// Looks up existing DataTable models whose number equals any requested table name.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_dm", "number",
					new QFilter[] { new QFilter("number", "in", tables),
							new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber())});
			List<String> existNumbers = dynamicObjects.stream()
					.map(o -> o.getString("number")).collect(Collectors.toList());
			if (!existNumbers.isEmpty()) {
				// The "btnok" callback id links the confirmation to confirmCallBack, which
				// performs the save only on Yes.
				final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btnok", this);
				getView().showConfirm(String.format(ResManager.loadKDString("当前模型集下已经存在编码为：%s的数据模型，此操作会将所填数据表的最新表结构覆盖到对应数据模型中，请确认是否更新覆盖","DataModelReverseFormPlugin_3","epm-epbs-formplugin",new Object[0]),
						String.join("、",existNumbers)), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			}else{
				this.save();
			}


		}
	}

	private void save(){
		Long databaselinkId = (Long) getModel().getValue("databaselink_id");
		Long catalogId = (Long) getModel().getValue("catalog_id");
		String table = (String)getModel().getValue("table");
		String[] tables = table.split(",");
		// The service receives the database link, the table list, the catalog, isUpdate "1" and
		// source_app "epm".
		Map<String, Object> params = new HashMap<>(16);
		params.put("dbLink",databaselinkId);
		params.put("tableNames",Arrays.asList(tables));
		params.put("catalog",catalogId);
		params.put("isUpdate","1");
		params.put("source_app","epm");
		StringBuilder msg = new StringBuilder();
		try{
			List<Map<String, Object>> response = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("isc","iscx","IscResourceBuildService", "buildTableModel", new Object[]{params});
			// An entry without an id counts as a failure. Its error is numbered by position, so a
			// failing third entry appears as "3.", and double CRLFs are collapsed to one.
			for(int i = 0 ; i < response.size(); i++ ){
				Map<String, Object> map = response.get(i);
				Long id = (Long)map.get("id");
				if(id == null){
					msg.append(i+1).append(".").append(((String)map.get("error")).replace("\r\n\r\n","\r\n")).append("\n\n");
				}
			}
		}catch (Exception e){
			// Any failure of the service call is rethrown as KDBizException carrying only the
			// original message.
			throw new KDBizException(e.getMessage());
		}

		// Any failure keeps the dialog open with the error list; only a fully successful build
		// returns to the parent.
		if(msg.length() > 0){
			this.getView().showMessage(ResManager.loadKDString("存在失败", "DataModelReverseFormPlugin_5", "epm-epbs-formplugin", new Object[0]), msg.toString(), MessageTypes.Default);
		}else{
			Map<String, Object> returnData = new HashMap<>(16);
			returnData.put("msg", "success");
			getView().returnDataToParent(returnData);
			getView().close();
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if ("btnok".equals(messageBoxClosedEvent.getCallBackId())
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			this.save();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		//数据源过滤
		if("databaselink".equals(name)){
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app","epm");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The "catalog_select" dialog returns a map whose "id" entry becomes the new catalog
		// value; a null result leaves the catalog unchanged.
		if("catalog_select".equals(actionId)){
			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) closedCallBackEvent.getReturnData();
			if(data != null){
				getModel().setValue("catalog",data.get("id"));
			}
		}
	}
}
