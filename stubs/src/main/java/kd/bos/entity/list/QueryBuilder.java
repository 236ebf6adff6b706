// Stand-in for the Kingdee Cosmic platform: the query a list's data provider runs: entity, filters, order and the type of the rows it returns.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryBuilder {
    private final String entityName;
    private final QFilter[] filters;
    private String orderBy;
    /** the fields the list selects: id and its columns */
    private String selectFields = "id";
    private final DynamicObjectType returnEntityType;

    public QueryBuilder(String entityName, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
        try {
            this.returnEntityType = (DynamicObjectType) Query.type(entityName).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setOrderBys(String orderBys) {
        this.orderBy = orderBys;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }
}
