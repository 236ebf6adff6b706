// Stand-in for the Kingdee Cosmic platform: the data-transfer import's btn_import; each parsed record is saved under its own id
// (a local record of that id is replaced, entry rows and references by id), referenced records only when not there yet.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DtsImportOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject form : e.getDataEntities()) {
            for (DynamicObject row : form.getDynamicObjectCollection("ref_resources")) {
                JSONObject data = JSON.parseObject(row.getString("ref_res_data"));
                if (!QueryServiceHelper.exists(data.getString("entity"), new QFilter("id", "=", data.getLong("id")).toArray())) {
                    Database.save(toObject(data));
                }
            }
            for (DynamicObject row : form.getDynamicObjectCollection("main_resources")) {
                getOperationResult().getSuccessPkIds().add(Database.save(toObject(JSON.parseObject(row.getString("main_res_data")))));
            }
        }
    }

    private static DynamicObject toObject(JSONObject data) {
        MainEntityType type = Query.type(data.getString("entity"));
        DynamicObject record = new DynamicObject(type);
        fill(record, type, data);
        return record;
    }

    private static void fill(DynamicObject record, DynamicObjectType type, JSONObject data) {
        data.forEach((key, value) -> {
            DynamicProperty p = type.getProperty(key);
            if (p == null || value == null) {
                return;
            }
            if ("entry".equals(p.getFieldType())) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), p.getItemType(), (JSONObject) row);
                }
            } else {
                record.set(key, "id".equals(key) ? ((Number) value).longValue() : FormModel.convert(p, value));
            }
        });
    }
}
