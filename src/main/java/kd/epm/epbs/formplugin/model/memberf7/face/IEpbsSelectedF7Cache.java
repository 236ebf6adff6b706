/*
 * Supplies member-selection cache hooks that create and deserialize EpbsSelectedMember objects
 * instead of the base type. It also sends return-data building to F7ReturnDataUtil.returnData.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.util.F7ReturnDataUtil;

public interface IEpbsSelectedF7Cache extends ISelectedF7Cache {

    @Override
    default TypeReference getSelectMemberType(){
        // A LinkedHashMap target keeps selected members in their stored order when the cache is
        // read back.
        return new TypeReference<LinkedHashMap<String, EpbsSelectedMember>>(){};
    }

    @Override
    default EpbsSelectedMember newSelectMember(Long id, String entity, AbstractMemberF7Parameter parameter ){
        return new EpbsSelectedMember().loadMember(id,entity,parameter);
    }

    @Override
    default EpbsSelectedMember newSelectMember(DynamicObject member, String memberType ){
        return new EpbsSelectedMember().of(member,memberType);
    }

    default Object getReturnData(AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData, Map<String, Object> dataParams){
        return F7ReturnDataUtil.returnData(f7Param,selectData,dataParams);
    }
}
