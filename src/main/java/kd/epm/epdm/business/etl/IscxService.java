/*
 * Wraps the integration service's data-flow operations for a collection task, using the task
 * number as the flow's key. Each instance method first loads the task through task(), which throws
 * when it is absent, then calls the remote IscDataFlowService through invoke(). deploy and start
 * both build the parameter map from the task's saved params entry. enable fails unless the service
 * reports success, while disableAnyway swallows runtime failures.
 */
package kd.epm.epdm.business.etl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;

/**
 * 采集任务在集成服务中的数据流（以任务编码为流编码）：部署、启用、禁用、启动
 */
public class IscxService {

    /** 部署任务的数据流；定时流带任务的调度计划（cron），参数为任务的参数编码与值。返回 {id} */
    public Map<String, Object> deploy(long taskId, FlowType type) {
        DynamicObject task = task(taskId);
        Map<String, Object> params = new LinkedHashMap<>();
        // Parameter order follows the entry rows; a repeated param_number keeps the last value.
        for (DynamicObject param : task.getDynamicObjectCollection("params")) {
            params.put(param.getString("param_number"), param.getString("param_value"));
        }
        Map<String, Object> flow = new HashMap<>();
        flow.put("id", taskId);
        flow.put("number", task.getString("number"));
        flow.put("name", task.getLocaleString("name").getLocaleValue());
        flow.put("type", type.name());
        // Manual flows get a null schedule; only TimerTable carries the task's schedule field.
        flow.put("schedule", type == FlowType.TimerTable ? task.getString("schedule") : null);
        flow.put("params", params);
        // The remote result is cast to a map without a check, so a result of another type fails
        // here with ClassCastException.
        return (Map<String, Object>) invoke("deploy", flow);
    }

    public void enable(long taskId) {
        // A false result from setEnable is treated as "flow not deployed" and raised as a business
        // error.
        if (!(Boolean) invoke("setEnable", task(taskId).getString("number"), Boolean.TRUE)) {
            throw new KDBizException(ResManager.loadKDString("数据流未部署，不能启用。", "IscxService_1", "epm-epdm-business"));
        }
    }

    /** 禁用数据流，失败时重试 retry 次；数据流不存在或仍未禁用时不报错 */
    public void disableAnyway(long taskId, int retry) {
        String number = task(taskId).getString("number");
        // The loop makes at most retry + 1 attempts, so retry 0 means one attempt and a negative
        // retry means none. The first call that returns without an exception ends the loop.
        for (int i = 0; i <= retry; i++) {
            try {
                invoke("setEnable", number, Boolean.FALSE);
                return;
            } catch (RuntimeException e) {
                // 再试
            }
        }
    }

    /** 以任务保存的参数值启动数据流，返回运行 id */
    public long start(long taskId) {
        DynamicObject task = task(taskId);
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject param : task.getDynamicObjectCollection("params")) {
            params.put(param.getString("param_number"), param.getString("param_value"));
        }
        // The run id may come back as any Number and is narrowed to long.
        return ((Number) invoke("start", task.getString("number"), params)).longValue();
    }

    /** 任务（数据流编码）的数据流的启动方案编码；未部署时为空 */
    public static String getTrigger(String taskNumber) {
        return (String) invoke("getTrigger", taskNumber);
    }

    /**
     * Shared loader: a missing task stops every operation with a business error before any remote
     * call is made.
     */
    private static DynamicObject task(long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("任务不存在。", "IscxService_2", "epm-epdm-business"));
        }
        return task;
    }

    /**
     * All remote calls go to the same service; the method name selects the operation and the
     * arguments are passed through by position.
     */
    private static Object invoke(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("isc", "iscx", "IscDataFlowService", method, args);
    }
}
