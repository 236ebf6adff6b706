/*
 * Builds a filter on category and application number for the common type entity and queries its
 * id, number and name rows sorted by number; the filter from getCommonQfilter is what query
 * expects.
 */
package kd.epm.epbs.business.bd.commontype;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用类型（epbs_commontype）：按类别与应用区分的编码、名称，如多维库的业务操作类型
 */
public class CommonTypeHelper {

    private static final String ENTITY = "epbs_commontype";

    /** 某类别、某应用的通用类型 */
    public static QFilter getCommonQfilter(String category, String appNum) {
        return new QFilter("category", "=", category).and("appnum", "=", appNum);
    }

    public static DynamicObjectCollection query(QFilter filter) {
        return QueryServiceHelper.query(ENTITY, "id,number,name", filter.toArray(), "number");
    }
}
