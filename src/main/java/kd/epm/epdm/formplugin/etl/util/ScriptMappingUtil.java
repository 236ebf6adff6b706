/*
 * Opens the script editor form for one field. It passes the field's own value as remark, the value
 * of the companion field named field plus "_tag" as the script, and the current view status. The
 * callback key "get_" plus field lets the calling plugin tell which field the returned result
 * belongs to.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;

public class ScriptMappingUtil {
    /**
     * 打开脚本编辑器
     * @param form 表单插件
     * @param model 数据模型
     * @param field 字段标识
     */
    public static void openScriptEditor(final AbstractFormPlugin form, IDataModel model, final String field) {
        HashMap<String, Object> params = new HashMap<>(16);
        params.put("remark", model.getValue(field));
        params.put("script", model.getValue(field+"_tag"));
        params.put("billStatus", form.getView().getFormShowParameter().getStatus());//单据状态
        params.put("env", "data_copy_mapping_script");
        FormOpener.showForm(form, "isc_script_editor_new", ResManager.loadKDString("脚本编辑", "ScriptMappingUtil_1", "epm-epbs-formplugin"), params, "get_"+field);
    }

}
