package kd.epm.epdm.business.datamodel.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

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
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscx", "IscResourceBuildService",
                "updateTableModel", new Object[]{param});
    }
}
