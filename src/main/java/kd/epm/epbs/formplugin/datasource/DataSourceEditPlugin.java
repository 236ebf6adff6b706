/*
 * Drives the data-source edit form. On open it fills tenant and account for a new record, or locks
 * the form when an epbs_model record references this data source. After load in edit status it
 * decrypts the stored username and password so the user sees plain text. Before every operation it
 * rebuilds the dataconnect URL from server address and port. The test button checks required
 * fields and tries an OLAP connection. A successful save logs each saved record and closes the
 * form, which lets DataSourceListPlugin's close callback refresh the list.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

public class DataSourceEditPlugin extends AbstractBasePlugIn{
	
	/**
	 * Model field keys shared by the handlers below; beforeDoOperation builds DATACONNECT from
	 * SERVERADDRESS, and checktest reads both.
	 */
	private final static String SERVERADDRESS="serveraddress";
	private final static String DATACONNECT="dataconnect";
	private final static String NUMBER="number";
	private final static String NAME="name";
	
	 /**
     * 初始化监听
     */
    @Override
    public void initialize() {
    	// Toolbar item clicks reach itemClick, while baritemtest is registered as a plain click so
    	// that click() receives it.
    	this.addItemClickListeners("toolbarap");
    	this.addClickListeners("baritemtest");
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The source control's key selects the branch, so only the test button runs the connection
		// check.
		String key = ((Control) evt.getSource()).getKey();
		if("baritemtest".equals(key)) {
			// Values are read from the current model, so the test uses what the user entered even
			// before any save.
			String number = String.valueOf(this.getModel().getDataEntity().get(NUMBER));
			Object name = this.getModel().getDataEntity().get(NAME);
			String connect = String.valueOf(this.getModel().getValue(DATACONNECT));
			String username = String.valueOf(this.getModel().getValue("username"));
			String password = String.valueOf(this.getModel().getValue("password"));
			checktest(number,connect,username,password);
			// The log text includes the record number only when both number and name are present;
			// otherwise a generic message is written.
			if(null != number && null != name) {
				OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.VALIDATE,
						new MultiLangEnumBridge("%1$s 验证成功","DataSourceEditPlugin_2","epm-epbs-formplugin",number));
			}else {
				OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.VALIDATE,
						new MultiLangEnumBridge("验证成功","DataSourceEditPlugin_3","epm-epbs-formplugin"));
			}
			
		}
	}

	 @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The validation result is read before the operation key is checked, so it covers
        // whichever operation just ran.
        boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
        if("save".equals(afterDoOperationEventArgs.getOperateKey())){
        	if(isSuccess) {
        		// Only ids the save actually persisted are used, both for the cache call and for
        		// the reload below.
        		List<Object> objlist = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
        		DataConnectCacheUtil.clearDataSourceCache(objlist);
        		// Numbers are reloaded from the database, and one SAVE log entry is written per
        		// saved record.
        		DynamicObject[] load = BusinessDataServiceHelper.load("epbs_datasource", "number,name", new QFilter[] {new QFilter("id", "in",objlist)});
        		for (DynamicObject dynamicObject : load) {
            		OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE,
        				OperationMsgUtil.getSaveSucTipWithNumber(dynamicObject.getString("number")));
                }
        		// Closing fires the list plugin's refreshadd close callback, which reloads the
        		// list.
        		this.getView().close();
        	}else {
        		OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE,
    					new MultiLangEnumBridge("新增保存失败","DataSourceEditPlugin_6","epm-epbs-formplugin"));
        	}
        }
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        // The cast expects the form to be opened with a BaseShowParameter, as
        // DataSourceListPlugin.openform does.
        BaseShowParameter base=(BaseShowParameter)this.getView().getFormShowParameter();
        if(this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
        	this.getModel().setValue("accountnumber", RequestContext.get().getTenantCode());
            this.getModel().setValue("accountid",RequestContext.get().getAccountId());
            // The two setValue calls above would otherwise count as user edits of a form the user
            // has not touched.
            this.getModel().setDataChanged(false);
        }else {
        	// For edit status, a reference from any epbs_model row disables save and the
        	// connection fields, so a data source in use cannot be changed here.
        	boolean exist  = checkquote(base.getPkId());
            if(exist) {
            	this.getView().setEnable(Boolean.FALSE, "baritemsave",NUMBER,NAME,"description",SERVERADDRESS,"port","username","password");
            	this.getModel().setDataChanged(Boolean.FALSE);
            }
        }
    }
    
    @Override
    public void afterLoadData(EventObject e) {
    	super.afterLoadData(e);
    	OperationStatus status = this.getView().getFormShowParameter().getStatus();
    	// Stored credentials are passed to aesDecrypt, so the saved form is encrypted text;
    	// decryption only runs in EDIT status and skips empty values.
    	String username = (String)this.getModel().getValue("username");
    	String password = (String)this.getModel().getValue("password");
    	if(status == OperationStatus.EDIT) {
    		if (StringUtils.isNotEmpty(username)) {
                this.getModel().setValue("username", EncryptUtils.aesDecrypt(username));
            }
            if (StringUtils.isNotEmpty(password)) {
                this.getModel().setValue("password", EncryptUtils.aesDecrypt(password));
            }
    		// Replacing the encrypted values with decrypted ones marks the model changed, so the
    		// flag is reset to avoid treating load as an edit.
    		this.getModel().setDataChanged(false);
    	}
    }
    
	private void checktest(String number,String connect,String username,String password) {
		// connect arrives from click() and is the URL that beforeDoOperation wrote into
		// dataconnect.
		String serverAddress =  (String)this.getModel().getValue("serveraddress");
		// If any of connect, username, password or server address is empty, a tip is shown and no
		// connection is attempted.
		if(StringUtils.isEmpty(connect) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || StringUtils.isEmpty(serverAddress)) {
			this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DataSourceEditPlugin_7", "epm-epbs-formplugin"));
			return;
		}
		// An id of 0 means the record has never been saved, so the number-based check runs only
		// for existing records.
		long id = this.getModel().getDataEntity().getLong("id");
		if(0L != id)
			DataConnectCacheUtil.checkDataSource(number);
		// The connection test receives the URL and credentials as typed; the result only selects a
		// success or a failure notification.
		boolean isonline = OlapManagerHelper.testIsOnline(new DatasourceModel(connect, username, password));
		if(isonline) {
			this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEditPlugin_8", "epm-epbs-formplugin"));
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "DataSourceEditPlugin_9", "epm-epbs-formplugin"));
		}
	}
	
	 private boolean checkquote(Object obj) {
		 // The match is on the datasource field of epbs_model; exists returns true as soon as any
		 // row references the given primary key.
		 QFilter qf = new QFilter("datasource","=",obj);
		 return QueryServiceHelper.exists("epbs_model", qf.toArray());
	 }
	 
	 @Override
	 public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	 	super.beforeDoOperation(args);
	 	// This runs before every operation, not only save, so dataconnect always follows the
	 	// current address and port.
	 	String serveraddress = String.valueOf(this.getModel().getValue(SERVERADDRESS));
		String port = String.valueOf(this.getModel().getValue("port"));
		if(StringUtils.isNotEmpty(serveraddress) && StringUtils.isNotEmpty(port)) {
			// Example: server address host1 and port 9000 give http, then host1:9000, then the
			// fixed bos-olap-webserver service path.
			this.getModel().setValue(DATACONNECT, "http://"+serveraddress+":"+port+"/bos-olap-webserver/services/httpolap");
		}
	 }
}
