// Stand-in for the Kingdee Cosmic platform: deletes records from the database.
package kd.bos.servicehelper.operation;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Database;
import kd.bos.standin.Query;

public class DeleteServiceHelper {

    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        Database.delete(Query.type(type.getName()), java.util.Arrays.asList(pks));
    }

    public static int delete(String entity, QFilter[] filters) {
        return Database.delete(Query.type(entity),
                Query.load(entity, filters, null).stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
    }
}
