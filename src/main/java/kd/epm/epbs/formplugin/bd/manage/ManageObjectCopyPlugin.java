/*
 * Dialog logic that copies an existing record under a new number and name. Clicking "btnok" reads
 * both fields, takes the source id from the "sourceId" custom parameter, and calls
 * ManageCopyHepler.copyData. A non-null result is sent back to the parent as a JSON string and the
 * dialog closes. A KDBizException is shown as a tip notification, and the dialog stays open.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.bd.manage.CopyFormResult;
import kd.epm.epbs.business.bd.manage.ManageCopyHepler;

public class ManageObjectCopyPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "btnok" :
				save();
				break;
			default:
				break;
		}
	}
	
	private boolean save() {
		String newNumber = this.getModel().getValue("number").toString();
		Object name = this.getModel().getValue("name");
		Object newName = "";
		// A multilingual name arrives as a map and is turned into a LocaleString; any other value
		// is passed on as its string form.
		if (name instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String,?> nameMap = (Map<String,?>) name;
			newName = LocaleString.fromMap(nameMap);
		} else {
			newName = name.toString();
		}
		Map map = this.getView().getFormShowParameter().getCustomParams();
		Object data = map.get("sourceId");
		long sourceId = 0L;
		// An absent or blank "sourceId" leaves the source id at 0.
		if (!StringUtils.isBlank(data)) {
			sourceId = Long.parseLong(data.toString());
		}
		try {
			CopyFormResult result = ManageCopyHepler.copyData(this.getView(),sourceId,newNumber,newName);
			// A null result keeps the dialog open without returning anything to the parent.
			if (result == null) return false;
			this.getView().returnDataToParent(JSON.toJSONString(result));
			this.getView().close();
			return true;
		} catch (KDBizException bizEx) {
			this.getView().showTipNotification(bizEx.getMessage());
		}
		return false;
	}
	
	
}
