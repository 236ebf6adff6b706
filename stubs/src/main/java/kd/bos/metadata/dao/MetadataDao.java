// Stand-in for the Kingdee Cosmic platform: the design metadata deployed in this environment, the rows of bos_formmeta.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    /** The id of the deployed form with this number, or null when it is not deployed. */
    public static Object getIdByNumber(String number, MetaCategory category) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("number", "=", number).toArray());
        return form == null ? null : form.get("id");
    }

    /** Whether a deployed form has this number. */
    public static boolean checkNumber(String number) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter("number", "=", number).toArray());
    }
}
