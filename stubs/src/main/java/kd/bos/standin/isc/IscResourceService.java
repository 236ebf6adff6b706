// Stand-in for the Kingdee Cosmic platform: the integration service (ISC) exporting its resources as the text of a .dts file.
package kd.bos.standin.isc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IscResourceService {

    public String exportResourceByMultiId(String entity, List<Object> ids) {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject resource = BusinessDataServiceHelper.loadSingle(id, entity);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", resource.getString("number"));
            item.put("name", resource.getString("name"));
            item.put("type", resource.getString("type.number"));
            item.put("catalog", resource.getString("catalog.long_number"));
            item.put("details", resource.getString("details_tag"));
            resources.add(item);
        }
        return JSON.toJSONString(resources);
    }
}
