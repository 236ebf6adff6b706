/*
 * Rebuilds a data model's table model in the integration service from the preset fields stored for
 * that model.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预置模型字段生效：更新集成服务中的表模型
 */
public class DataModelPresetFormHepler {

    /** 返回 {id} 成功，{msg} 失败原因 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> updateTableModel(long dataModelId, List<Map<String, Object>> fields) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("id", dataModelId);
        param.put("fields", fields);
        param.put("source_app", "epm");
        // Calls updateTableModel on the isc app's iscx IscResourceBuildService with a single map
        // argument, and casts the reply to a map.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscx", "IscResourceBuildService",
                "updateTableModel", new Object[]{param});
    }

    /** 按模型的预置字段（epdm_dm_preset）更新表模型 */
    public static Map<String, Object> updateTableModel(long dataModelId) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject preset : QueryServiceHelper.query("epdm_dm_preset", "field,content,datatype",
                new QFilter("datamodel", "=", dataModelId).toArray())) {
            Map<String, Object> field = new HashMap<>(16);
            // Each preset becomes a field that is not private, not a primary key and not required,
            // with these flags sent as the string "0". The name, label and data type come from the
            // preset row.
            field.put("is_private", "0");
            field.put("is_primary_key", "0");
            field.put("field", preset.getString("field"));
            field.put("label", preset.getString("content"));
            field.put("is_required", "0");
            field.put("data_type", preset.getString("datatype"));
            fields.add(field);
        }
        return updateTableModel(dataModelId, fields);
    }
}
