package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采集任务（epdm_etl_task）
 */
public class EPDMETLTaskHelper {

    /** 任务的参数配置：每个参数 number、name、type、value，逐个交给 filler 后返回 */
    public static List<Map<String, Object>> getParamConfigById(Object taskId, Consumer<Object> filler) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task == null) {
            return list;
        }
        for (DynamicObject param : task.getDynamicObjectCollection("params")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", param.getString("param_number"));
            item.put("name", param.getString("param_name"));
            item.put("type", param.getString("param_type"));
            item.put("value", param.getString("param_value"));
            filler.accept(item);
            list.add(item);
        }
        return list;
    }

    /** 任务的参数：参数编码 -> 参数名称（动态参数字段） */
    public static Map<String, String> getNumberNameMapById(Object taskId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map<String, Object> item : getParamConfigById(taskId, item -> { })) {
            map.put((String) item.get("number"), (String) item.get("name"));
        }
        return map;
    }
}
