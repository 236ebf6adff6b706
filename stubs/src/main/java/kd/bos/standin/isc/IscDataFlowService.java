// Stand-in for the Kingdee Cosmic platform: the integration service (ISC) keeping data flows (iscx_flow: deployed, enabled, their
// type and schedule) and starting them with parameter values; each start is a run (iscx_flow_run) kept in the stand-in's database, a flow
// not deployed or not enabled is refused (a business error).
package kd.bos.standin.isc;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataFlowService {

    public Object start(String flowNumber, Map<String, Object> params) {
        DynamicObject flow = flow(flowNumber);
        if (flow == null) {
            throw new KDBizException("数据流" + flowNumber + "未部署。");
        }
        if (!flow.getBoolean("enable")) {
            throw new KDBizException("数据流" + flowNumber + "未启用。");
        }
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("iscx_flow_run");
        run.set("flow", flowNumber);
        run.set("params", JSON.toJSONString(params));
        run.set("state", "Running");
        run.set("starttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{run});
        return run.getPkValue();
    }

    /** Deploys (or redeploys) a flow, disabled until enabled: {id, number, name, type, schedule, params} -> {id}. A timer flow needs a schedule. */
    public Map<String, Object> deploy(Map<String, Object> param) {
        String number = (String) param.get("number");
        if ("TimerTable".equals(param.get("type")) && (param.get("schedule") == null || param.get("schedule").toString().trim().isEmpty())) {
            throw new IllegalArgumentException("定时数据流" + number + "没有调度计划。");
        }
        DynamicObject flow = flow(number);
        if (flow == null) {
            flow = BusinessDataServiceHelper.newDynamicObject("iscx_flow");
            flow.set("id", param.get("id"));
            flow.set("number", number);
        } else if (flow.getBoolean("enable")) {
            throw new IllegalStateException("数据流" + number + "已启用，不能部署。");
        }
        flow.set("name", param.get("name"));
        flow.set("type", param.get("type"));
        flow.set("schedule", param.get("schedule"));
        flow.set("params", JSON.toJSONString(param.get("params")));
        flow.set("enable", false);
        flow.set("deploytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{flow});
        Map<String, Object> result = new HashMap<>();
        result.put("id", flow.getPkValue());
        return result;
    }

    /** Enables or disables a deployed flow; false when there is no such flow. */
    /** the start scheme (iscx_data_flow_trigger) of a deployed flow: here each flow is its own, under the flow's number */
    public String getTrigger(String flowNumber) {
        return QueryServiceHelper.exists("iscx_flow", new QFilter("number", "=", flowNumber).toArray()) ? flowNumber : null;
    }

    public boolean setEnable(String flowNumber, boolean enable) {
        DynamicObject flow = flow(flowNumber);
        if (flow == null) {
            return false;
        }
        flow.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{flow});
        return true;
    }

    private static DynamicObject flow(String number) {
        DynamicObject[] flows = BusinessDataServiceHelper.load("iscx_flow", "id,number,name,type,schedule,params,enable,deploytime",
                new QFilter[]{new QFilter("number", "=", number)});
        return flows.length > 0 ? flows[0] : null;
    }
}
