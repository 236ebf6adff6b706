/*
 * Fills a modal tip form with the list of models that reference a data source. It reads the title
 * text and a serialized collection from the custom parameters that
 * DataSourceListPlugin.openUnDelReason sets. It adds one tip entry row per referencing model with
 * its show number, name and application type description.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.Collection;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class EntryGridNameAndNumberTipPlugin extends AbstractFormPlugin {
	
	private static final String TIP = "tip";
	
	private static final String TITLE = "title";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		String title = (String) customParams.get(TITLE);
		// The parameter is the string produced by ObjectSerialUtil.toByteSerialized in the list
		// plugin, read back as the epbs_model query rows.
		Collection<DynamicObject> msg = (Collection)ObjectSerialUtil.deSerializedBytes(customParams.get("collection").toString());
		Label label = (Label)this.getControl(TITLE);
		label.setText(title);
		for(DynamicObject map : msg) {
			// Each row's index from createNewEntryRow targets the setValue calls for that row.
			int index = this.getModel().createNewEntryRow(TIP);
			this.getModel().setValue("number", map.get("shownumber"), index);
			this.getModel().setValue("name", map.get("name"), index);
			// The app type is resolved from srcappnum through AppTypeEnum, and its description is
			// shown.
			this.getModel().setValue("apptype",AppTypeEnum.getEnumByAppnum(map.getString("srcappnum")).getDesc(), index);
		}
	}

}
