/*
 * Carries the task id and the per-run parameter values for starting a task. listToParams converts
 * a list of number/value maps into the code-to-value form that params holds.
 */
package kd.epm.epdm.business.etl.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务启动方案：任务与本次运行的参数值（参数编码 -> 值）
 */
public class RunningConfig {

    private Long taskId;

    /**
     * Starts as an empty ordered map, so getParams is non-null unless setParams is given null.
     */
    private Map<String, Object> params = new LinkedHashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** 参数配置（number、value）转为参数值 */
    public Map<String, Object> listToParams(List<Map<String, Object>> list) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map<String, Object> item : list) {
            // Keys go through String.valueOf, so a missing number becomes the key "null"; a later
            // duplicate overwrites the earlier value.
            result.put(String.valueOf(item.get("number")), item.get("value"));
        }
        return result;
    }
}
