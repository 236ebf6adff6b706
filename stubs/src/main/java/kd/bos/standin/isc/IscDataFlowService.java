// Stand-in for the Kingdee Cosmic platform: the integration service (ISC) starting a data flow with parameter values; each start
// is a run (iscx_flow_run) with its flow, parameters and state, kept in the stand-in's database.
package kd.bos.standin.isc;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataFlowService {

    public Object start(String flowNumber, Map<String, Object> params) {
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("iscx_flow_run");
        run.set("flow", flowNumber);
        run.set("params", JSON.toJSONString(params));
        run.set("state", "Running");
        run.set("starttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{run});
        return run.getPkValue();
    }
}
