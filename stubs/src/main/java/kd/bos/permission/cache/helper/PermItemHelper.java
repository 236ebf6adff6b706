// Stand-in for the Kingdee Cosmic platform: permission items (perm_permitem) by id.
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermItemHelper {

    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "name", new QFilter("id", "=", permItemId).toArray());
        return item == null ? permItemId : item.getString("name");
    }
}
