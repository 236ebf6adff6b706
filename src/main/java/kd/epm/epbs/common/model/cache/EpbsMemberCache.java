/*
 * Loads every member row of one dimension from the member tree entity named by its dimension type,
 * and indexes the rows by id for later lookups.
 */
package kd.epm.epbs.common.model.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 维度成员缓存：一个维度的全部成员（期间成员带它的起止日期）
 */
public class EpbsMemberCache implements Serializable {

    private final Map<Long, MemberBean> members = new HashMap<>();

    public EpbsMemberCache(DimTypeBean dimType, long dimensionId) {
        // Base members are attached only for period dimension types.
        boolean period = DimTypeEnum.Period.getValue().equals(dimType.getType());
        for (DynamicObject member : BusinessDataServiceHelper.load(dimType.getMemberTreemodel(), "id,number,name,shownumber,parent,member",
                new QFilter("dimension", "=", dimensionId).toArray())) {
            // containsProperty guards member tree entities that have no member field. In that case
            // base stays null.
            DynamicObject base = period && member.containsProperty("member") ? member.getDynamicObject("member") : null;
            members.put(member.getLong("id"), new MemberBean(member, base == null ? null : new BaseMemberBean(base)));
        }
    }

    /**
     * Returns null for an id that is not in this dimension.
     */
    public MemberBean getMember(long memberId) {
        return members.get(memberId);
    }
}
