// Stand-in for the Kingdee Cosmic platform: the design metadata deployed in this environment, the rows of bos_formmeta.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    /** The id of the deployed form with this number, or null when it is not deployed. */
    public static Object getIdByNumber(String number, MetaCategory category) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("number", "=", number).toArray());
        return form == null ? null : form.get("id");
    }

    /** The runtime metadata of a deployed form (by its id), or of an entity (by its number): null when there is none. */
    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        if (category == MetaCategory.Form) {
            DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter("id", "=", id).toArray());
            // a form edits the entity of its own number
            return form == null ? null : new FormMetadata(form.getString("number"));
        }
        return Metadata.form(String.valueOf(id)) == null ? null : new EntityMetadata(String.valueOf(id));
    }

    /** Whether a deployed form has this number. */
    public static boolean checkNumber(String number) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter("number", "=", number).toArray());
    }
}
