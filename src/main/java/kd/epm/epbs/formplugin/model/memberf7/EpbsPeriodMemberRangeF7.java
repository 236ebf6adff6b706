/*
 * Period range F7 where each chosen row is a year-plus-period pair keyed 'yearmemberid@memberid'.
 * On open, selected periods from the parameter are loaded by period id, joined with their year
 * member and scope, and written to 'entryentity'. Building the return reads the entry rows back
 * and keeps the cached selections whose key matches. Unchecking rows removes the matching
 * SelectedPeriod entries from the parameter and caches it again.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.business.model.f7.SelectedPeriod;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 期间成员范围选择F7
 *
 */
public class EpbsPeriodMemberRangeF7 extends EpbsMemberRangeF7 implements IPeriodSelectedF7Cache{



    @Override
    public PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }

    @Override
    protected Map<String, SelectedMember> getSelectedData(){
        // Cached selections are keyed by the composite year@period id, so each entry row is
        // matched on the same key.
        Map<String, SelectedMember> cacheSelected = getSelectedIdsFromCache(this.getPageCache());
        //已选择集合
        Map<String, SelectedMember> selectDatas = Maps.newLinkedHashMapWithExpectedSize(cacheSelected.size());
        DynamicObjectCollection selectedObj = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject selected : selectedObj) {
            // E.g. year member 101 and period 205 give '101@205'. Rows without a cached entry are
            // dropped, and the linked map keeps the grid's row order.
            String memberId = selected.getString("yearmemberid") + "@" + selected.getString("memberid");
            SelectedMember selectData = cacheSelected.get(memberId);
            if(selectData != null)
                selectDatas.put(memberId, cacheSelected.get(memberId));
        }
        return selectDatas;
    }

    /**
     * 初始化已选择的期间
     */
    @Override
    protected void initData(){
        // Nothing is filled when the parameter carries no selected periods.
        PeriodMemberF7Parameter f7Param = this.getF7Parameter();
        //已选择数据 处理下
        if(f7Param != null && CollectionUtils.isNotEmpty(f7Param.getSelectedPeriodList()))
            addMember(this.getView(),
                    this.getModel(),
                    this.getPageCache(),"entryentity", f7Param);
    }

    /**
     * 已经选择的数据
     */
    protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                             @NotNull String controlKey, @NotNull AbstractMemberF7Parameter f7Param){
        //按期间ID查询成员，再补上年
        PeriodMemberF7Parameter periodF7Param = ( PeriodMemberF7Parameter)f7Param;
        List<SelectedPeriod> selectedData = periodF7Param.getSelectedPeriodList();
        if(selectedData == null || selectedData.isEmpty())return;

        List<PeriodSelectedMember> selMembers = Lists.newArrayListWithExpectedSize(selectedData.size());
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(f7Param.getModelId(), ((PeriodMemberF7Parameter) f7Param).getYearDimId());
        // All selected period ids are loaded in one query; each year is looked up afterwards from
        // the year dimension's member cache.
        QFilter qFilter = new QFilter("id", "in", selectedData.stream().map(SelectedPeriod::getPeriodId).collect(Collectors.toList()));
        Map<Object,DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(f7Param.getEntityNumber(),
                "id,name,number,longnumber,shownumber,dimension,view,parent", qFilter.toArray());
        for (SelectedPeriod selectedPeriod : selectedData) {
            // Periods missing from the loaded data are skipped, and a year id not found in the
            // cache leaves the year unset on that member.
            DynamicObject dynamicObject = memberMap.get(selectedPeriod.getPeriodId());
            if(dynamicObject != null){
                PeriodSelectedMember periodSelectedMember = new PeriodSelectedMember().of(dynamicObject, "1");
                MemberBean yearMember = epbsMemberCache.getMember(selectedPeriod.getYearId());
                if(yearMember != null)  periodSelectedMember.initYear(yearMember);
                periodSelectedMember.setScope(selectedPeriod.getScope());
                selMembers.add(periodSelectedMember);
            }
        }

        // Members are passed in the order of the parameter's selected list.
        fillMember(controlKey, f7Param, selMembers);
    }

    /**
     * 获得未选择的主键ID
     */
    protected Set<String> getIds(int[] rows){
        // Builds the same year@period key for each given entry row, skipping rows that come back
        // null.
        Set<String> unCheckedIds = new HashSet<>(rows.length);
        for (int row : rows) {
            DynamicObject member = this.getModel().getEntryRowEntity("entryentity", row);
            if(member != null)
                unCheckedIds.add(member.getString("yearmemberid") + "@" + member.getString("memberid"));
        }
        return unCheckedIds;
    }

    @Override
    protected void clearSelect(Set<String> unCheckedIds){
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        List<SelectedPeriod> selectedPeriodList = f7Parameter.getSelectedPeriodList();
        if(selectedPeriodList != null){
            Set<SelectedPeriod> removes = new HashSet<>(selectedPeriodList.size());
            for (SelectedPeriod selectedPeriod : selectedPeriodList) {
                for (String unCheckedId : unCheckedIds) {
                    // Matching relies on the string form of SelectedPeriod starting with the row
                    // key followed by '@'; the trailing '@' keeps key '101@20' from matching a
                    // period under '101@205'.
                    if(selectedPeriod.toString().startsWith(unCheckedId + "@")){
                        removes.add(selectedPeriod);
                        break;
                    }
                }
            }
            // The parameter is cached again only when something was removed.
            if(!removes.isEmpty()) {
                selectedPeriodList.removeAll(removes);
                cacheF7Parameter(this.getPageCache(), f7Parameter);
            }
        }

    }

}
