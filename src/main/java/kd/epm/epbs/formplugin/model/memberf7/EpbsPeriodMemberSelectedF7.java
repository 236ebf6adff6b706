/*
 * Seeds and renders the right-hand selected list of a period member picker from the periods passed
 * in the F7 parameter. initData reads the name and number of every passed period in one cached
 * query. It wraps each period it finds in a PeriodSelectedMember that also carries its year when
 * the year member cache holds that year, then stores the parameter and the ordered map in the page
 * cache. updateSelected reads that map back from the page cache and turns each entry into a list
 * item.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueTextItem;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.business.model.f7.SelectedPeriod;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;

import org.apache.commons.collections4.CollectionUtils;

public class EpbsPeriodMemberSelectedF7 extends EpbsMemberSelectedF7 implements IPeriodSelectedF7Cache {

    @Override
    protected void initData() {
        PeriodMemberF7Parameter f7Param = (PeriodMemberF7Parameter) getF7Parameter();
        List<SelectedPeriod> selectedPeriodList = f7Param.getSelectedPeriodList();
        // When no periods are passed, nothing is cached and updateSelected is not called from
        // here.
        if (CollectionUtils.isNotEmpty(f7Param.getSelectedPeriodList())) {
            // A LinkedHashMap keeps the order of selectedPeriodList, so the list shows periods in
            // the order they were passed.
            LinkedHashMap<String, SelectedMember> selectedIds =
                    new LinkedHashMap<>(selectedPeriodList.size());
            // The set removes duplicate period ids so the query asks for each id once; duplicated
            // list entries are still visited one by one below.
            Set<Long> memberIds =
                    selectedPeriodList.stream().map(SelectedPeriod::getPeriodId).collect(Collectors.toSet());
            QFilter[] filters = {new QFilter("id", "in", memberIds)};

            EpbsMemberCache epbsMemberCache =
                    EpbsMemberCacheHelper.get(f7Param.getModelId(), f7Param.getYearDimId());
            // The result map is keyed by primary key and is read below with the boxed long period
            // id.
            Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(f7Param.baseEntityNumber(),
                    "id,name,number", filters, null);

            for (SelectedPeriod selectedPeriod : selectedPeriodList) {
                long periodId = selectedPeriod.getPeriodId();
                DynamicObject selValue = members.get(periodId);
                // A period the entity does not return is skipped without any message.
                if (selValue != null) {
                    PeriodSelectedMember periodSelectedMember = new PeriodSelectedMember();
                    String pk = selValue.getString("id");
                    String number = selValue.getString("number");
                    String name = selValue.getString("name");

                    // If the year is not in the member cache, the key stays the period id, so two
                    // entries for the same period without a year share one key and the later one
                    // replaces the earlier.
                    MemberBean yearMember = epbsMemberCache.getMember(selectedPeriod.getYearId());
                    if (yearMember != null) {
                        // 有所属年时生成新的id作为缓存键
                        long id = GlobalIdUtil.genGlobalLongId();
                        periodSelectedMember.setId(id);
                        pk = String.valueOf(id);
                        periodSelectedMember.initYear(yearMember);
                    }
                    periodSelectedMember.setNumber(number);

                    periodSelectedMember.setName(name);
                    // Type "1" selects the member-record branch of EpbsSelectedMember, as opposed
                    // to "2" for custom property values.
                    periodSelectedMember.setType("1");

                    selectedIds.put(pk, periodSelectedMember);
                }
            }
            // Both caches must be written before updateSelected, which reads the selections back
            // from the page cache rather than from selectedIds.
            cacheF7Parameter(getPageCache(), f7Param);
            cacheSelectMemberNew(getPageCache(), selectedIds);
            updateSelected();
        }
    }

    @Override
    protected void updateSelected() {
        F7SelectedList selectedF7 = this.getControl("rightselect");
        Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (SelectedMember member : selectedMembers.values()) {
            // The cast requires every cached member to be a PeriodSelectedMember, or it throws
            // ClassCastException.
            PeriodSelectedMember selectedMember = (PeriodSelectedMember) member;
            // The value uses the "yearId@id" form that the tree pickers split on '@'; with year
            // name "FY", name "M01", year number "Y1" and number "P01", the text is
            // "FYM01(Y1P01)".
            valueTextItems.add(new ValueTextItem(selectedMember.getYearId() + "@" + selectedMember.getId(),
                    selectedMember.getYearPeriodName() + "(" + selectedMember.getYearPeriodNumber() + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }

}
