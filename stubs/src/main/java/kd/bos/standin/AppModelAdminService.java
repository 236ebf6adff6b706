// Stand-in for the Kingdee Cosmic platform: another EPM app's model-administrator service; records the administrators assigned and removed (appbiz_modeladmin).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppModelAdminService {
    private final String app;

    public AppModelAdminService(String app) {
        this.app = app;
    }

    /** the assignment as JSON: modelId, addUsers and delUsers (user type -> ids) */
    public Object assignModelAdmin(String json) {
        JSONObject bean = JSON.parseObject(json);
        long model = bean.getLongValue("modelId");
        JSONObject del = bean.getJSONObject("delUsers");
        if (del != null) {
            for (Map.Entry<String, Object> e : del.entrySet()) {
                DeleteServiceHelper.delete("appbiz_modeladmin", new QFilter("app", "=", app).and("model", "=", model)
                        .and("usertype", "=", e.getKey()).and("user", "in", ((JSONArray) e.getValue()).toJavaList(Long.class)).toArray());
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        JSONObject add = bean.getJSONObject("addUsers");
        if (add != null) {
            for (Map.Entry<String, Object> e : add.entrySet()) {
                for (Long user : ((JSONArray) e.getValue()).toJavaList(Long.class)) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("appbiz_modeladmin");
                    row.set("app", app);
                    row.set("model", model);
                    row.set("usertype", e.getKey());
                    row.set("user", user);
                    rows.add(row);
                }
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }
}
