/*
 * Builds the result the member F7 returns to its caller: a MultiF7Result that carries the
 * parameter's view id and view number plus the selected members cast to a bean class.
 */
package kd.epm.epbs.formplugin.model.memberf7.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 成员F7 回传给上级界面的结果：所选视图与所选成员
 */
public class F7ReturnDataUtil {

    /**
     * Uses EpbsSelectedMember as the member class.
     */
    public static Object returnData(AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData, Map<String, Object> dataParams) {
        return getReturnData(f7Param, selectData, dataParams, EpbsSelectedMember.class);
    }

    /**
     * dataParams is not read. A null selectData gives an empty member list, not a null one. Every
     * map value must be an instance of memberClass, or the cast throws ClassCastException. Member
     * order follows the map's iteration order.
     */
    public static Object getReturnData(AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData,
                                       Map<String, Object> dataParams, Class<? extends EpbsSelectedMember> memberClass) {
        MultiF7Result result = new MultiF7Result(f7Param.getViewId(), f7Param.getViewNumber());
        List<EpbsSelectedMember> members = new ArrayList<>();
        if (selectData != null) {
            selectData.values().forEach(m -> members.add(memberClass.cast(m)));
        }
        result.setSelectedMemberList(members);
        return result;
    }
}
