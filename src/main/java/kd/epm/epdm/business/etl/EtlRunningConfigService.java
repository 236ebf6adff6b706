/*
 * Starts a deployed collection task through the integration service and records the run.
 * setRunningParams loads the task and rejects a missing or undeployed one with an HTTP-style code.
 * It then starts the data flow with the task number and the caller's parameter values, and on
 * success saves a running-status record that holds the returned run id.
 */
package kd.epm.epdm.business.etl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 按启动方案运行已部署的采集任务：集成服务以参数值启动任务的数据流，并记录运行状态
 */
public class EtlRunningConfigService {

    /**
     * Return codes: 404 when the task is not found, 400 when its status is not Deployed, 500 with
     * the service message when start throws KDException, and 200 with an empty message after the
     * status row is saved.
     */
    public RunningStatus setRunningParams(RunningConfig config) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(config.getTaskId(), "epdm_etl_task");
        if (task == null) {
            return new RunningStatus(404, ResManager.loadKDString("任务不存在。", "EtlRunningConfigService_1", "epm-epdm-business", new Object[0]));
        }
        if (!ETLStatusEnum.Deployed.getNumber().equals(task.getString("status"))) {
            return new RunningStatus(400, ResManager.loadKDString("任务未部署。", "EtlRunningConfigService_2", "epm-epdm-business", new Object[0]));
        }
        Map<String, Object> params = config.getParams();
        Object runId;
        try {
            // The parameter values come from the config, not from the values saved on the task.
            runId = DispatchServiceHelper.invokeBizService("isc", "iscx", "IscDataFlowService", "start",
                    new Object[]{task.getString("number"), params});
        } catch (KDException e) {
            // 集成服务拒绝启动：数据流未部署或未启用
            return new RunningStatus(500, e.getMessage());
        }
        // The status row is written only after start returns, so a rejected start leaves no
        // running record.
        DynamicObject state = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        state.set("task", task.getPkValue());
        state.set("deployid", runId);
        state.set("status", ETLStatusEnum.Running.getNumber());
        state.set("creater", UserUtils.getUserId());
        state.set("modifier", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{state});
        return new RunningStatus(200, "");
    }
}
