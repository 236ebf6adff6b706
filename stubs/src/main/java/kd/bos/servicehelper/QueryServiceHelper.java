// Stand-in for the Kingdee Cosmic platform: read-only queries that return flat rows of the selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.select(Query.load(entity, filters, orderBy), selectFields, filters);
    }

    /** The first rows only. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Query.load(entity, filters, orderBy);
        return Query.select(rows.subList(0, Math.min(top, rows.size())), selectFields, filters);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return query(entity, "id", filters, orderBy, top).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, Integer.MAX_VALUE);
    }

    /** The rows as a data set, each row its selected fields by alias. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy, top)) {
            Map<String, Object> values = new HashMap<>();
            row.getDynamicObjectType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters, null).isEmpty();
    }

    /** whether the entity holds a record of the id */
    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
