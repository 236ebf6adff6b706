/*
 * Carries the query the dynamic tree builders run: the entity to read, comma-separated fields to
 * select, optional filters and an order clause. It also carries the tree options inherited from
 * TreeContext.
 */
package kd.epm.epbs.common.tree;

import kd.bos.orm.query.QFilter;

/**
 * 由实体数据构建左树的上下文：实体、查询字段、过滤与排序
 */
public class DynamicTreeContext extends TreeContext {

    private final String baseEntityId;

    /**
     * Defaults to the fields toNode reads; a list without id, name or parent gives nodes whose id
     * or text is the string "null".
     */
    private String selectFields = "id,number,name,parent";

    private String orderby;

    private QFilter[] qFilters;

    public DynamicTreeContext(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
