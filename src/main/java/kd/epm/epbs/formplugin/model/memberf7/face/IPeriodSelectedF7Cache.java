/*
 * Adapts the selected-member cache to period members, where each selection pairs a year with a
 * period. It creates PeriodSelectedMember objects and keys them as yearId@periodId. Year details
 * come from the member cache of the parameter's year dimension, both when a member is loaded and
 * when multi-select results are returned. The parameter passed in must be a
 * PeriodMemberF7Parameter, because several methods cast to it.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.util.F7ReturnDataUtil;

import org.jetbrains.annotations.NotNull;

public interface IPeriodSelectedF7Cache extends IEpbsSelectedF7Cache {

    @Override
    default TypeReference getSelectMemberType(){
        return new TypeReference<LinkedHashMap<String, PeriodSelectedMember>>(){};
    }

    // key format: yearId@periodId
    @Override
    default String getSelectMemberPk(SelectedMember selectedMember) {
        // For example, year 100 and period 200 give the key "100@200".
        PeriodSelectedMember periodSelectedMember= (PeriodSelectedMember) selectedMember;
        String pk= IDUtils.toString(periodSelectedMember.getId());
        pk=periodSelectedMember.getYearId()+"@"+pk;
        return pk;
    }

    @Override
    default PeriodSelectedMember newSelectMember(DynamicObject member, String memberType ){
        return new PeriodSelectedMember().of(member,memberType);
    }

    @Override
    default PeriodSelectedMember newSelectMember(Long id, String entity, AbstractMemberF7Parameter parameter ){
        // The incoming id is a key into the year-period map, not a period id. It is swapped for
        // the mapped period id before loading. Ids missing from the map yield null.
        PeriodMemberF7Parameter periodMemberF7Parameter= (PeriodMemberF7Parameter) parameter;
        YearPeriod yearPeriod=periodMemberF7Parameter.getYearPeriodIdMap().get(id);
        if(yearPeriod!=null){
            id= yearPeriod.getPeriodId();
            PeriodSelectedMember epbsSelectedMember=new PeriodSelectedMember().loadMember(id,entity,parameter);
            EpbsMemberCache cache=EpbsMemberCacheHelper.get(periodMemberF7Parameter.getModelId(),periodMemberF7Parameter.getYearDimId());
            MemberBean memberBean=cache.getMember(yearPeriod.getYearId());
            if(memberBean!=null){
                // Year fields stay unset when the year id is not in the year dimension's member
                // cache.
                epbsSelectedMember.initYear(memberBean);
            }
            return epbsSelectedMember;
        }
        return null;
    }

    @Override
    default void putSelectedMemberNew(@NotNull Map<String, SelectedMember> selectedMemberMap, Collection<?> treeNodeList, @NotNull String modelName) {
        // Entries are plain SelectedMember objects keyed by the member's id string, with its type
        // set to modelName. A null or empty list leaves the map unchanged, and an id string that
        // is not numeric makes Long.parseLong throw.
        if(treeNodeList!=null&&!treeNodeList.isEmpty()){
            for(Object obj:treeNodeList){
                if(obj instanceof DynamicObject){
                    SelectedMember selectedMember=new SelectedMember();
                    DynamicObject member=(DynamicObject) obj;
                    String pk=member.getString("id");
                    selectedMember.setId(Long.parseLong(pk));
                    selectedMember.setNumber(member.getString("number"));
                    selectedMember.setName(member.getString("name"));
                    selectedMember.setType(modelName);
                    selectedMemberMap.put(pk, selectedMember);
                }else{
                    // Any element that is not a DynamicObject aborts the loop. Entries already
                    // added stay in the map.
                    throw new IllegalStateException();
                }
            }
        }
    }

    @Override
    default Object getReturnData(AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData, Map<String, Object> dataParams){
        Object returnData=F7ReturnDataUtil.getReturnData(f7Param,selectData,dataParams, PeriodSelectedMember.class);
        // Only multi-select results get year number, name and show number filled in. Other result
        // types pass through unchanged.
        if(returnData instanceof MultiF7Result){
            MultiF7Result result=(MultiF7Result)returnData;
            List<EpbsSelectedMember> selectedMemberList= result.getSelectedMemberList();
            EpbsMemberCache cache=EpbsMemberCacheHelper.get(f7Param.getModelId(),((PeriodMemberF7Parameter)f7Param).getYearDimId());
            for(EpbsSelectedMember selected:selectedMemberList){
                PeriodSelectedMember periodSelectedMember=(PeriodSelectedMember) selected;
                MemberBean yearBean = cache.getMember(periodSelectedMember.getYearId());
                if (yearBean != null) {
                    periodSelectedMember.setYearNumber(yearBean.getNumber());
                    periodSelectedMember.setYearName(yearBean.getNameString());
                    periodSelectedMember.setYearShowNumber(yearBean.getShowNumber());
                }
            }
        }
        return returnData;
    }
}
