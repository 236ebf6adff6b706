/*
 * Singleton access to data models in epdm_dm and to the field list stored as JSON in each model's
 * details_tag.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据模型（集成服务的资源）：模型与其字段
 */
public class DataModelServiceHelper {

    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    public DynamicObject queryDataModel(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
    }

    /** 按模型 id 取模型的字段 */
    public JSONArray getDataModelFields(Object dataModelId) {
        // A null id skips the load and gives an empty array.
        return getDataModelFields(dataModelId == null ? null : queryDataModel(dataModelId));
    }

    /** 模型的字段：资源详情（details_tag）中的 fields，每项有 field、label、data_type 等 */
    public JSONArray getDataModelFields(DynamicObject dataModel) {
        // A null model, missing or empty details, or details without a fields key each give an
        // empty array rather than null.
        String details = dataModel == null ? null : dataModel.getString("details_tag");
        if (details == null || details.isEmpty()) {
            return new JSONArray();
        }
        JSONArray fields = JSON.parseObject(details).getJSONArray("fields");
        return fields == null ? new JSONArray() : fields;
    }
}
