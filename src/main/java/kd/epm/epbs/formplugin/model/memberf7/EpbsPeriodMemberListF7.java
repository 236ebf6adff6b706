/*
 * Period list F7 that shows the periods of the year picked in the left tree, each row being a
 * year-plus-period entry. The cached node id has the form year@period. The list provider replaces
 * each period row's id with a synthetic id kept in the parameter's yearPeriodIdMap, prefixes
 * number, show number and name with the year's, and re-caches the parameter. packageData looks up
 * that map to compute start and end dates for the year. Search text has a leading year number or
 * name removed so it matches bare period rows.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;
import kd.epm.epbs.formplugin.model.memberf7.face.IYear;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 时间F7 列表选择
 */

public class EpbsPeriodMemberListF7 extends EpbsMemberListF7 implements IYear, IPeriodSelectedF7Cache {

    @Override
    public String getCacheNodeId(@NotNull IPageCache pageCache) {

        // A null node id from the base stays null.
        String nodeId = super.getCacheNodeId(pageCache);
        if (nodeId == null) {
            return null;
        }
        // Keeps the second '@'-separated part, e.g. '101@205' gives '205'; an id without '@' is
        // returned whole.
        String[] split = nodeId.split("@");
        if (split.length > 1) {
            nodeId = split[1];
        } else {
            nodeId = split[0];
        }
        return nodeId;
    }

    /**
     * 得到选择的年
     * @return 年 模型内的年
     */
    private MemberBean getYearMember() {
        PeriodMemberF7Parameter f7Param = this.getF7Parameter();
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(f7Param.getModelId(), f7Param.getYearDimId());
        try {
            // Uses the first part of the raw node id as the year member id, e.g. 101 from
            // '101@205'; a missing node id or a non-numeric part falls through to return null.
            return epbsMemberCache.getMember(Long.parseLong(super.getCacheNodeId(this.getPageCache()).split("@")[0]));
        } catch (NumberFormatException | NullPointerException e){

        }
        return null;
    }

    @Override
    public PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter)super.getF7Parameter();
    }

    /**
     * 将年和期间的组合与唯一ID关联
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);


        try {
            //选择的年
            MemberBean yearMember = this.getYearMember();
            // With no year resolved, the base list provider stays and rows show plain periods.
            if(yearMember != null){
                args.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int startIndex, int pageSize) {
                        DynamicObjectCollection collection = super.getData(startIndex, pageSize);

                        PeriodMemberF7Parameter f7Parameter = getF7Parameter();


                        Map<Long/*id*/, YearPeriod> yearPeriodIdMap = f7Parameter.getYearPeriodIdMap();
                        // Reverse index from the parameter's map, rebuilt on each page load and
                        // keyed 'yearId@periodId'.
                        Map<String/*yearid@periodid*/, Long /*id*/> idMap = new HashMap(yearPeriodIdMap.size());

                        for (Map.Entry<Long, YearPeriod> yearPeriodEntry : yearPeriodIdMap.entrySet()) {

                            YearPeriod yearPeriod = yearPeriodEntry.getValue();

                            idMap.put(
                                    yearPeriod.getYearId() + "@" + yearPeriod.getPeriodId()
                                    , yearPeriodEntry.getKey());
                        }

                        //特殊处理
                        for (DynamicObject dynamicObject : collection) {
                            long periodId = dynamicObject.getLong("id");

                            // E.g. year 101 and period row 205 look up key '101@205'.
                            Long id = idMap.get(yearMember.getId() + "@" + periodId);
                            // The first time a year/period pair appears, a global id is generated
                            // and recorded in the parameter's map with the year id, the period id
                            // and the year number. Loads that read the cached parameter then reuse
                            // the same id.
                            if(id == null){
                                //给全局ID
                                id = GlobalIdUtil.genGlobalLongId();
                                yearPeriodIdMap.put(id,
                                        new YearPeriod(yearMember.getId(), periodId, yearMember.getNumber()));
                            }

                            //唯一ID 基础数据缓存
                            dynamicObject.set("id", id);
                            // The year is prefixed onto number, show number and name, e.g. year
                            // number 'Y1' and period number 'M01' give 'Y1M01'.
                            dynamicObject.set("number", yearMember.getNumber() + dynamicObject.getString("number"));
                            dynamicObject.set("shownumber", yearMember.getShowNumber() + dynamicObject.getString("shownumber"));
                            dynamicObject.set("name", yearMember.getNameString() + dynamicObject.getString("name"));

                        }

                        //缓存参数
                        EpbsPeriodMemberListF7.this.cacheF7Parameter(EpbsPeriodMemberListF7.this.getView().getPageCache(), f7Parameter);
                        // The parameter is cached before returning, so ids added during this load
                        // are kept in the page cache.
                        return collection;
                    }
                });
            }
        } catch (NumberFormatException e) {

        }

    }


    /**
     * 开始日期和结束日期按年和期间计算
     * @param e 数据包
     */
    @Override
    public void packageData(PackageDataEvent e) {
        PeriodMemberF7Parameter f7Parameter = this.getF7Parameter();


        Long modelId = f7Parameter.getModelId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(f7Parameter.getDimensionId());
        // Dates are handled only when the parameter's dimension is of period type; otherwise the
        // method returns without calling the base for any column.
        if (!DimTypeEnum.Period.getValue().equals(dimTypeBean.getType())) return;

        DynamicObject dyObject = e.getRowData();

        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();

        String fieldKey = column.getFieldKey();
        try {
            // Columns other than startdate and enddate are passed to the base handling.
            if (!fieldKey.equals("startdate") && !fieldKey.equals("enddate")) {
                super.packageData(e);
                return;
            }
            EpbsMemberCache memberCache = this.getMemberCache();

            Map<Long/*id*/, YearPeriod> yearPeriodIdMap = f7Parameter.getYearPeriodIdMap();

            long id = dyObject.getLong("id");

            //月 ID
            YearPeriod yearPeriod = yearPeriodIdMap.get(id);

            // The row id is the synthetic id set by the list provider; an id not in the map, or a
            // period or base member not found, gets no date value here.
            if (yearPeriod != null) {
                long periodId = yearPeriod.getPeriodId();
                MemberBean member = memberCache.getMember(periodId);
                if (member != null) {
                    BaseMemberBean baseMemberBean = member.getBaseMemberBean();
                    if (baseMemberBean != null) {
                        // Start and end dates come from the period's base member, computed for the
                        // year held in YearPeriod.
                        if (fieldKey.equals("startdate")) {
                            e.setFormatValue(baseMemberBean.getStartDate(yearPeriod));
                        }else{
                            e.setFormatValue(baseMemberBean.getEndDate(yearPeriod));
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * 搜索过滤条件，先去掉搜索文本中年的编码或名称前缀
     * @return 过滤条件
     */
    @Override
    protected QFilter getSearchFilter() {
        Search search = this.getControl("searchlist");
        if (search != null) {
            String _searchText = search.getSearchKey();
            //非空校验
            if (StringUtils.isNotEmpty(_searchText)) {


                //去掉年的编码或名称
                MemberBean year = getYearMember();

                if (year != null) {
                    String yearNumber = year.getNumber();
                    if (_searchText.startsWith(yearNumber)) {
                        _searchText = _searchText.replace(yearNumber, "");
                    }
                    String yearName = year.getNameString();
                    if (_searchText.startsWith(yearName)) {
                        _searchText = _searchText.replace(yearName, "");
                    }
                }

                //非空校验
                if (StringUtils.isNotEmpty(_searchText)) {

                    // Reached only if text remains after stripping; searching for just the year
                    // number, e.g. 'Y1', leaves nothing and the method returns null.
                    QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText);
                    if (searchFilter != null) {
                        return searchFilter;
                    }
                }



            }
        }
        // Also null when there is no search control or the search text is empty.
        return null;
    }


}
