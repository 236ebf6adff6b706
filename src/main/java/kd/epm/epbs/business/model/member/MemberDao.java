package kd.epm.epbs.business.model.member;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 维度成员的读取
 */
public interface MemberDao {

    /** 符合条件的成员：按排序取从 start 起的至多 limit 行 */
    DynamicObjectCollection getData(QFilter filter, String selectFields, int start, int limit, String orderBy);
}
