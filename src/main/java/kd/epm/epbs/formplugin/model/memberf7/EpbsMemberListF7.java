/*
 * Member list selector for a model's dimension, extending MemberListF7. When the selection is
 * returned, the number of the chosen view is written onto the F7 parameter before the result is
 * built. For period dimensions, start-date and end-date columns are added and filled row by row
 * from a member cache that is loaded once and reused. The show-number field is hidden when the UI
 * is shown.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.formplugin.member.f7.MemberListF7;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

public class EpbsMemberListF7 extends MemberListF7 implements IEpbsSelectedF7Cache {

    /**
     * 返回选中数据给父页面
     */
    @Override
    public void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData,
                           @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {
        // The "view" field may be empty; in that case the parameter keeps its existing view
        // number.
        DynamicObject viewObj = (DynamicObject) this.getView().getModel().getValue("view");
        if (viewObj != null) {
            f7Param.setViewNumber(viewObj.getString("number"));
        }
        // The view number is set first so that getReturnData sees the updated parameter.
        getView().returnDataToParent(getReturnData(f7Param, selectData, dataParams));
    }

    /**
     * Filled by getMemberCache on first use and then reused for every row that packageData
     * formats.
     */
    private EpbsMemberCache memberCache;

    public EpbsMemberCache getMemberCache () {
        if ( memberCache == null ) {
            AbstractMemberF7Parameter f7Parameter = getF7Parameter();
            // The cache is keyed by the parameter's model id and dimension id as they are at the
            // first call.
            memberCache = EpbsMemberCacheHelper.get( f7Parameter.getModelId(), f7Parameter.getDimensionId() );
        }
        return memberCache;
    }

    /**
     * 构建列
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        AbstractMemberF7Parameter f7Parameter = getF7Parameter();
        Long modelId = f7Parameter.getModelId ( );
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(f7Parameter.getDimensionId());
        // The base columns and the two date columns are added only when the dimension's type value
        // equals the period type.
        if (DimTypeEnum.Period.getValue().equals(dimTypeBean.getType())) {
            super.beforeCreateListColumns(args);
            // 开始时间
            args.addListColumn(BillListUtil.createDynamicTextListColumn("startdate", ResManager.loadKDString("开始日期", "EpbsMemberListF7_1", "epm-epbs-formplugin", new Object[0])));
            // 结束时间
            args.addListColumn(BillListUtil.createDynamicTextListColumn("enddate", ResManager.loadKDString("结束日期", "EpbsMemberListF7_2", "epm-epbs-formplugin", new Object[0])));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // The base formatting runs first; for the two date columns the value is then replaced.
        super.packageData(e);
        DynamicObject dyObject = e.getRowData( );
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource( );
        String fieldKey = column.getFieldKey ( );

        try{
            // Only the date columns added in beforeCreateListColumns are handled here.
            if (fieldKey.equals ( "startdate" ) || fieldKey.equals ( "enddate" )) {
                EpbsMemberCache memberCache = getMemberCache ( );
                // The row's id is looked up in the member cache; if the member or its base bean is
                // missing, the cell keeps the value from super.
                MemberBean member = memberCache.getMember ( dyObject.getLong ( "id" ) );
                if (member != null) {
                    BaseMemberBean baseMemberBean = member.getBaseMemberBean ( );
                    if (baseMemberBean != null) {
                        if (fieldKey.equals ( "startdate" )) {
                            e.setFormatValue ( baseMemberBean.getStartDate ( ) );
                        } else {
                            e.setFormatValue ( baseMemberBean.getEndDate ( ) );
                        }
                    }
                }
            }
        }catch(Exception ex){
        }
    }

    /**
     * 显示UI
     */
    @Override
    protected void showUI() {
        super.showUI();
        // Runs after super.showUI so that hiding the show-number field is not undone by the base
        // setup.
        this.getView().setVisible(false, new String[]{"shownumber"});
    }
}
