/*
 * Looks up the code of a user or user group by id, using the type's value as the entity to query.
 */
package kd.epm.epbs.business.bd.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

/**
 * 授权对象（用户、用户组）
 */
public class UserDistributeServiceHelper {

    /** 用户或用户组的编码 */
    public static String getUserOrUserGroup2Number(ModelUserTypeEnum type, Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(type.getType(), "number", new QFilter("id", "=", id).toArray());
        // An id with no matching row gives an empty string, not null.
        return row == null ? "" : row.getString("number");
    }
}
