// Stand-in for the Kingdee Cosmic platform: reads the rows of a list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

/**
 * Loads every matching row through Query.load and cuts the requested page in memory.
 * getData(entity, filters, orderBy) builds the query: it selects id plus each list field's key,
 * orders by id when no order is given, and stores the full row count in queryResult.
 */
public class ListDataProvider {
    private final ListModel.QueryResult queryResult = new ListModel.QueryResult();
    private List<ListField> listFields = new ArrayList<>();
    private QueryBuilder queryBuilder;

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The host's call: the list's query, then its rows. */
    public DynamicObjectCollection getData(String entity, List<QFilter> filters, String orderBy) {
        QueryBuilder builder = new QueryBuilder(entity, filters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy);
        StringBuilder select = new StringBuilder("id");
        listFields.forEach(f -> select.append(',').append(f.getKey()));
        builder.setSelectFields(select.toString());
        setQueryBuilder(builder);
        return getData(0, Integer.MAX_VALUE);
    }

    /** the result of the last query: how many rows it found */
    public ListModel.QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return Query.load(queryBuilder.getEntityName(), queryBuilder.getFilters(), null).size();
    }

    /** One page of the rows the query finds. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Query.load(queryBuilder.getEntityName(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
        queryResult.setDataCount(rows.size());
        int from = Math.min(start, rows.size());
        int to = (int) Math.min((long) from + limit, rows.size());
        return new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null, rows.subList(from, to));
    }
}
