/*
 * Range selector for dimension members that can preload selections from several dimensions at
 * once. addMember merges preselected ids and scopes from the parameter's per-dimension list and
 * from its current-dimension map. It loads each id as a dimension member (type "1") or a custom
 * property value (type "2"), and fillMember writes one entry row per item. fillMember also decides
 * which scope and level cells are editable and records the selection through putSelectedMemberNew
 * and cacheSelectMemberNew. Returning data and hiding fields mirror the list selector, with
 * dimension columns shown according to the parameter.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.f7.SelectedDimMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RangeF7PropertyCataEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.member.f7.MemberRangeF7;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * f7多选框维度选择界面
 */
public class EpbsMemberRangeF7 extends MemberRangeF7 implements IEpbsSelectedF7Cache {

    @Override
    public void initialize() {
        super.initialize();

        // The parameter is read back from the view and page cache, and the caption is relabelled
        // only when both the control and the parameter exist.
        MemberF7Parameter f7Parameter = (MemberF7Parameter)this.loadF7Parameter(this.getView(), this.getPageCache());

        Label caption= this.getControl( "caption" );
        if (null != caption && null != f7Parameter) {
            caption.setText(ResManager.loadKDString("维度成员","EpbsMemberRangeF7_1", "epm-epbs-formplugin",new Object[0]));
        }

    }

    @Override
    public void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData, @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {
        // As in the list selector, the chosen view's number is written onto the parameter before
        // the return data is built.
        DynamicObject viewObj = (DynamicObject) this.getView().getModel().getValue("view");
        if (viewObj != null) {
            f7Param.setViewNumber(viewObj.getString("number"));
        }
        this.getView().returnDataToParent(this.getReturnData(f7Param, selectData, dataParams));
    }

    @Override
    protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull String controlKey, @NotNull AbstractMemberF7Parameter f7Param) {
        // The base rows are added first; the preselected rows are then appended after them.
        super.addMember(view, dataModel, pageCache, controlKey, f7Param);
        Map<Long, Map<Long, Integer>> dimSelectedData = getDimSelectedData((MemberF7Parameter)f7Param);
        // With nothing preselected, fillMember is skipped, so no selection cache is written here.
        if( dimSelectedData.isEmpty() ) {
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Param.getModelId());
        List<EpbsSelectedMember> selMembers = Lists.newArrayListWithExpectedSize(16);
        // Dimensions are visited in the insertion order of the LinkedHashMap, so each dimension's
        // rows stay together.
        for (Map.Entry<Long, Map<Long, Integer>> entry : dimSelectedData.entrySet()) {
            selMembers.addAll(getSelectedMember(modelCache, entry.getKey(), entry.getValue(), f7Param));
        }

        this.fillMember(controlKey, f7Param, selMembers);
    }

    /**
     * Resolves one dimension's preselected ids: each id is looked up first in the member tree form
     * and then in the custom property value form, and ids found in neither are dropped.
     */
    protected List<EpbsSelectedMember> getSelectedMember(EpbsModelCache modelCache, Long dimensionId,  Map<Long, Integer> selectedData, AbstractMemberF7Parameter f7Param) {
        List<EpbsSelectedMember> selMembers = Lists.newArrayListWithExpectedSize(16);
        if( selectedData.isEmpty())
            return selMembers;

        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(dimensionId);

        // A dimension id unknown to the model cache yields no rows.
        if(dimTypeBean == null) {
            return selMembers;
        }

        // The same id filter is used for both lookups, so one id could match in either form.
        QFilter qFilter = new QFilter("id", "in", selectedData.keySet());
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(dimTypeBean.getMemberTreemodel(), "id,name,number,longnumber,shownumber,dimension,view,parent", qFilter.toArray());
        Map<Object, DynamicObject> propValueMap = BusinessDataServiceHelper.loadFromCache(f7Param.getCustomPropertyValueForm(), "id,name,number, property", qFilter.toArray());

        for (Map.Entry<Long, Integer> selectData : selectedData.entrySet()) {
            String type = "1";
            DynamicObject dynamicObject = memberMap.get(selectData.getKey());
            // A member-tree match takes precedence; only ids missing from it are tried as property
            // values, with type "2".
            if(dynamicObject == null) {
                dynamicObject = propValueMap.get(selectData.getKey());
                type = "2";
            }
            if (dynamicObject != null) {
                EpbsSelectedMember member = new EpbsSelectedMember().of(dynamicObject, type);
                // The scope is read from selectedData by the built member's id.
                member.setScope(selectedData.get(member.getId()));
                selMembers.add(member);
            }
        }
        return selMembers;
    }
    /**
     * Groups preselections by dimension id. The list entries come first, and then the current
     * dimension's map is merged over them, so a member present in both keeps the map's scope. For
     * example, a list entry (dimension 5, member 10, scope 1) and a map {10: 2} for dimension 5
     * give {5: {10: 2}}.
     */
    @NotNull
    private Map<Long, Map<Long, Integer>> getDimSelectedData(MemberF7Parameter f7Param) {
        Map<Long, Map<Long, Integer>> dimSelectedData = new LinkedHashMap<>(16);
        List<SelectedDimMember> selectedDimMemberList = f7Param.getSelectedDimMemberList();
        if( selectedDimMemberList != null) {
            for (SelectedDimMember selectedDimMember : selectedDimMemberList) {
                // The inner maps created for list entries are HashMaps, so member order inside a
                // dimension is not kept.
                Map<Long, Integer> selectedData = dimSelectedData.computeIfAbsent(selectedDimMember.getDimId(), k -> new HashMap<>(16));
                selectedData.put(selectedDimMember.getMemberId(), selectedDimMember.getScope());
            }
        }
        Map<Long, Integer> selectedData = f7Param.getSelectedData();
        if( selectedData != null ) {
            dimSelectedData.computeIfAbsent(f7Param.getDimensionId(), k -> new LinkedHashMap<>(16)).putAll(selectedData);
        }
        return dimSelectedData;
    }
    /**
     * Writes one entry row per member into controlKey and then caches the selection, keyed through
     * putSelectedMemberNew.
     */
    protected void fillMember(@NotNull String controlKey, AbstractMemberF7Parameter f7Param, List<? extends EpbsSelectedMember> selMembers) {
        IFormView view = this.getView();
        IDataModel dataModel = getModel();
        IPageCache pageCache = getPageCache();

        boolean isLockRange = f7Param.isLockRangeSelect();
        boolean isShowLevel = f7Param.isShowLevel();
        int index = 0;
        Map<String, SelectedMember> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(selMembers.size());
        // With an empty list no rows are created, but an empty selection is still cached at the
        // end.
        if (!selMembers.isEmpty()) {
            // beginInit and endInit bracket the batch of setValue calls, and updateView then
            // refreshes the grid once.
            dataModel.beginInit();
            // The rows array holds the new row indexes in creation order, and index walks it in
            // step with selMembers.
            int[] rows = dataModel.batchCreateNewEntryRow(controlKey,selMembers.size());
            for (EpbsSelectedMember member : selMembers) {
                int rowIndex = rows[index++];
                dataModel.setValue("memberid", member.getId(), rowIndex);

                // Period members carry a year: the year fields are stored, and number, show number
                // and name are year value plus member value, so year number "Y1" and member number
                // "M01" give "Y1M01".
                if (member instanceof PeriodSelectedMember){
                    PeriodSelectedMember periodSelectedMember = (PeriodSelectedMember)member;
                    this.getModel().setValue("yearmemberid", periodSelectedMember.getYearId(), rowIndex);
                    this.getModel().setValue("yearnumber", periodSelectedMember.getYearNumber(), rowIndex);
                    this.getModel().setValue("yearshownumber", periodSelectedMember.getYearShowNumber(), rowIndex);
                    this.getModel().setValue("yearname", periodSelectedMember.getYearName(), rowIndex);

                    this.getModel().setValue("number", periodSelectedMember.getYearNumber() + member.getNumber(), rowIndex);
                    this.getModel().setValue("shownumber", periodSelectedMember.getYearShowNumber() + member.getShowNumber(), rowIndex);
                    this.getModel().setValue("name", periodSelectedMember.getYearName() + member.getName(), rowIndex);

                    this.getModel().setValue("dimid", member.getDimId(), rowIndex);
                    this.getModel().setValue("dimname", member.getDimName(), rowIndex);
                    this.getModel().setValue("viewid", member.getViewId(), rowIndex);

                }else {
                    dataModel.setValue("name", member.getName(), rowIndex);
                    dataModel.setValue("number", member.getNumber(), rowIndex);

                    this.getModel().setValue("dimid", member.getDimId(), rowIndex);
                    this.getModel().setValue("dimname", member.getDimName(), rowIndex);
                    this.getModel().setValue("viewid", member.getViewId(), rowIndex);
                }

                member.setRowIndex(rowIndex);
                // 维度成员的显示编码
                if ("1".equals(member.getType())) {
                    this.getModel().setValue("shownumber", member.getShowNumber(), member.getRowIndex());
                }
                // The raw type is stored here and later replaced by the enum index when
                // RangeF7PropertyCataEnum recognises it.
                dataModel.setValue("type", member.getType(), rowIndex);

                // The integer scope is mapped to a RangeEnum, and that enum's index is stored as a
                // string.
                RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
                dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                if( isShowLevel ) {
                    // The level cell is editable only for the LEVEL and LEVEL_EXCLUDE ranges.
                    view.setEnable(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE, rowIndex, new String[]{"level"});
                }
                // The scope is locked when the parameter locks ranges, or when the row is a
                // property value.
                if ( isLockRange || "2".equals(member.getType()) ) {
                    view.setEnable(Boolean.FALSE, rowIndex, new String[]{"scope"});
                }
                if (f7Param.isShowLevel() && f7Param.getRangeLevel() != null) {
                    Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                    // A preset level is applied only when it is positive.
                    if (rangeLevel != null && rangeLevel > 0) {
                        member.setLevel(rangeLevel);
                        dataModel.setValue("level", member.getLevel(),rowIndex);
                    }
                }
                // A member in the parameter's exclude list is marked excluded, but only when
                // exclusion is shown.
                if(f7Param.isShowExclude() && f7Param.getExcludeMemberIds() != null && f7Param.getExcludeMemberIds().contains(member.getId())){
                    member.setExclude(true);
                    dataModel.setValue("exclude", Boolean.TRUE, rowIndex);
                }

                RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
                if (null != typeEnum) {
                    dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
                }
                // Each member is added to the selection map only after all of its row values are
                // set.
                putSelectedMemberNew(selectedMembers, member);
            }
            dataModel.endInit();
            view.updateView(controlKey);
        }
        // The cache is written even when the map is empty.
        cacheSelectMemberNew(pageCache, selectedMembers);
    }

    /**
     * 初始化界面
     * 按参数展示维度，隐藏显示编码
     * @param e 事件对象
     */
    @Override
    protected void initUI(EventObject e) {
       super.initUI(e);

       MemberF7Parameter f7Parameter = (MemberF7Parameter)this.getF7Parameter();
       // The dimension name, dimension id and view id columns follow the parameter's
       // enableDimension flag.
       this.getView().setVisible(f7Parameter.isEnableDimension(), new String[]{"dimname", "dimid","viewid"});

       // The show-number field is hidden after super.initUI so the base setup cannot show it
       // again.
       this.getView().setVisible(false, new String[]{"shownumber"});
    }
}
