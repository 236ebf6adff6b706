// Stand-in for the Kingdee Cosmic platform: entity queries as data sets.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** How many rows of the entity meet the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.load(entityName, filters, null).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int from, int length) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, null);
    }

    /** The rows from position {@code from} (0 the first), at most {@code length} of them. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int from, int length, Object distinctable) {
        List<DynamicObject> all = Query.load(entityName, filters, orderBys);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : Query.select(all.subList(Math.min(from, all.size()), (int) Math.min((long) from + length, all.size())), selectFields)) {
            Map<String, Object> values = new HashMap<>();
            flat.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), flat.get(p.getName())));
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
