// Stand-in for the Kingdee Cosmic platform: the permission-item service of another app (consolidation, analysis reports, budgeting), answered on this machine from the platform's function-permission rows (perm_functionperm) of the app's entities.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermItemListService {

    /** The app's permission items as registrations "permitem.&lt;entity&gt;.&lt;item&gt;" = item id. */
    public Map<String, String> getPermItemProps(String appNum) {
        Map<String, String> props = new LinkedHashMap<>();
        AppInfo app = AppMetadataCache.getAppInfoByNumber(appNum);
        if (app == null) {
            return props;
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_functionperm", "entitytypeid,permitemid",
                new QFilter("bizappid", "=", app.getId()).toArray())) {
            props.put("permitem." + row.getString("entitytypeid") + "." + row.getString("permitemid"), row.getString("permitemid"));
        }
        return props;
    }
}
