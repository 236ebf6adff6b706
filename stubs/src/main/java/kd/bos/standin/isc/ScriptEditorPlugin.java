// Stand-in for the Kingdee Cosmic platform: the integration service's (ISC) SQL and script editors (isc_sql_editor,
// isc_script_editor_new): they show the remark and script their caller passes, the user edits them, and OK (btnok) returns both.
package kd.bos.standin.isc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ScriptEditorPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("remark", getView().getFormShowParameter().getCustomParam("remark"));
        getModel().setValue("script", getView().getFormShowParameter().getCustomParam("script"));
    }

    @Override
    public void click(EventObject e) {
        Map<String, Object> data = new HashMap<>();
        data.put("remark", getModel().getValue("remark"));
        data.put("script", getModel().getValue("script"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
