// Stand-in for the Kingdee Cosmic platform: the integration service (ISC) exporting its resources as the text of a .dts file: the
// platform's data-transfer shape (main: records with their entity and id), the resources' model sets (parents first), then the resources.
package kd.bos.standin.isc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IscResourceService {

    public String exportResourceByMultiId(String entity, List<Object> ids) {
        Set<Object> catalogIds = new LinkedHashSet<>();
        List<DynamicObject> resources = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject resource = BusinessDataServiceHelper.loadSingle(id, entity);
            List<Object> path = new ArrayList<>();
            // the model set and those above it: a loaded reference holds its own references only a few levels deep
            for (DynamicObject catalog = resource.getDynamicObject("catalog"); catalog != null;
                 catalog = BusinessDataServiceHelper.loadSingle(catalog.getPkValue(), "iscx_catalog").getDynamicObject("parent")) {
                path.add(0, catalog.getPkValue());
            }
            catalogIds.addAll(path);
            resources.add(resource);
        }
        JSONArray main = new JSONArray();
        catalogIds.forEach(id -> main.add(row(BusinessDataServiceHelper.loadSingle(id, "iscx_catalog"))));
        resources.forEach(resource -> main.add(row(resource)));
        JSONObject dts = new JSONObject(new LinkedHashMap<>());
        dts.put("main", main);
        dts.put("refs", new JSONArray());
        return dts.toJSONString();
    }

    /** a record as the data transfer writes it: its entity, then each field, a referenced record by its id */
    private static JSONObject row(DynamicObject record) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        row.put("entity", record.getDataEntityType().getName());
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.get(property.getName());
            row.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
        }
        return row;
    }
}
