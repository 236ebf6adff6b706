/*
 * Builds the field list for a field-selection view from one iscx_resource record. The record's
 * details_tag JSON is parsed, its fields array is filtered by the exclusion list and the keyword,
 * and each remaining entry is copied into an ordered map that gets a newly generated id.
 */
package kd.epm.epdm.business.etl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 字段选择：数据模型（集成资源的表模型）的字段
 */
public class EtlFieldSelectFormPluginHelper {

    /**
     * 数据模型的字段：id、field、fullnumber、label、data_type（filter_type 同）、is_primary_key、is_required
     *
     * @param keyword 只要编码或名称含此文字的字段，空为全部
     * @param excludes 不要的字段（全编码），可空
     */
    public static List<Map<String, Object>> getFieldsByDataModel(long dataModelId, String keyword, List<String> excludes) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject model = QueryServiceHelper.queryOne("iscx_resource", "id,details_tag", new QFilter("id", "=", dataModelId).toArray());
        // A missing resource or an empty details_tag gives an empty list instead of a parse error.
        if (model == null || model.getString("details_tag") == null || model.getString("details_tag").isEmpty()) {
            return list;
        }
        // Only the top-level fields array is read; any other keys in details_tag are ignored.
        JSONArray fields = JSON.parseObject(model.getString("details_tag")).getJSONArray("fields");
        if (fields == null) {
            return list;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String number = field.getString("field");
            String label = field.getString("label");
            // A field is skipped when its code is excluded, or when a non-empty keyword appears in
            // neither its code nor its label. For example, keyword "amt" keeps field "total_amt"
            // whatever its label. Matching is case-sensitive because it uses String.contains.
            if ((excludes != null && excludes.contains(number))
                    || (keyword != null && !keyword.isEmpty() && !number.contains(keyword) && (label == null || !label.contains(keyword)))) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            // The id is generated on each call, so the same field gets a different id every time
            // the list is built.
            item.put("id", ID.genLongId());
            item.put("field", number);
            item.put("fullnumber", number);
            item.put("label", label);
            item.put("data_type", field.getString("data_type"));
            item.put("filter_type", field.getString("data_type"));
            item.put("is_primary_key", field.getString("is_primary_key"));
            item.put("is_required", field.getString("is_required"));
            list.add(item);
        }
        return list;
    }
}
