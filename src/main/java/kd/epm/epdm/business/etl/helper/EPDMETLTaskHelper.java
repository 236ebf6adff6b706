/*
 * Reads a collection task's parameter entries and the target model's user-mapped fields.
 * getParamConfigById turns each params row into an ordered map and passes it to a caller-supplied
 * filler before adding it. getNumberNameMapById reuses that method with a no-op filler to build a
 * code-to-name map. getTarFields drops the fields that a preset model's fixed mapping already
 * covers.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;

/**
 * 采集任务（epdm_etl_task）
 */
public class EPDMETLTaskHelper {

    /** 任务的参数配置：每个参数 number、name、type、value，逐个交给 filler 后返回 */
    public static List<Map<String, Object>> getParamConfigById(Object taskId, Consumer<Object> filler) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        // An unknown task id gives an empty list rather than an error.
        if (task == null) {
            return list;
        }
        for (DynamicObject param : task.getDynamicObjectCollection("params")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", param.getString("param_number"));
            item.put("name", param.getString("param_name"));
            item.put("type", param.getString("param_type"));
            item.put("value", param.getString("param_value"));
            // The filler may add or change keys in place; the same map object is then stored in
            // the result.
            filler.accept(item);
            list.add(item);
        }
        return list;
    }

    /** 任务的参数：参数编码 -> 参数名称（动态参数字段） */
    public static Map<String, String> getNumberNameMapById(Object taskId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map<String, Object> item : getParamConfigById(taskId, item -> { })) {
            // A duplicate parameter code keeps the last name but stays in its first-seen position.
            map.put((String) item.get("number"), (String) item.get("name"));
        }
        return map;
    }

    /** 目标模型中由用户映射的字段（field、label、data_type、is_required 等），不含预置模型的固定映射字段 */
    public static List<JSONObject> getTarFields(DynamicObject dataModel) {
        List<JSONObject> list = new ArrayList<>();
        if (dataModel == null) {
            return list;
        }
        // Fixed mappings are keyed by model id; a model with no entry keeps all of its fields.
        Map<String, Object> fixed = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(dataModel.getLong("id"));
        JSONArray fields = DataModelServiceHelper.get().getDataModelFields(dataModel);
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // A field is dropped only when its code is a key of the fixed mapping; with fixed ==
            // null every field is kept.
            if (fixed == null || !fixed.containsKey(field.getString("field"))) {
                list.add(field);
            }
        }
        return list;
    }
}
