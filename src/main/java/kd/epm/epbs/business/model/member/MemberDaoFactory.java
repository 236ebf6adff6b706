/*
 * Builds a MemberDao for a dimension type that reads that type's member tree entity.
 */
package kd.epm.epbs.business.model.member;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 维度类型的成员读取：成员存于维度类型的成员树实体
 */
public class MemberDaoFactory {

    public static MemberDao getMemberDao(DimTypeBean dimType) {
        String entity = dimType.getMemberTreemodel();
        // The lambda fetches every matching row sorted by orderBy, then copies indexes start to
        // start+limit-1 into a new collection; e.g. start 20 and limit 10 on 25 rows give rows 20
        // to 24. A null filter queries with no filter.
        return (filter, selectFields, start, limit, orderBy) -> {
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, filter == null ? null : filter.toArray(), orderBy);
            DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (int i = start; i < rows.size() && i < start + limit; i++) {
                page.add(rows.get(i));
            }
            return page;
        };
    }
}
