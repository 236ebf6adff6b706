/*
 * Member range F7 with view and dimension pickers. Initialization registers the dimension lookup
 * listener, fills the dimension from the parameter or a default, and fills a default view when
 * none is set. Both lookups are narrowed by filters built from the current parameter. Changing the
 * dimension reloads dimension info, resets the view and rebuilds the left tree, while clearing it
 * puts the old value back. Each selected row also writes show number, dimension and view into the
 * result list.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.MemberTreeRangeF7Base;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsMemberTree;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 支持视图和维度选择的成员范围F7
 * */
public class EpbsMemberTreeRangeF7 extends MemberTreeRangeF7Base implements IMetaDataEntity, IEpbsMemberTree, IEpbsSelectedF7Cache {

    @Override
    public void initialize() {
        super.initialize();
        // Registering on the 'dimension' control routes its lookups into beforeF7Select; without
        // this, the dimension filter is never added.
        BasedataEdit _f7View =  this.getView().getControl("dimension");
        if(_f7View != null)
            _f7View.addBeforeF7SelectListener(this);
    }

    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        super.beforeF7Select_view(evt);
        evt.getCustomQFilters().add(getViewFilter((MemberF7Parameter)getF7Parameter()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Only the dimension lookup gets the dimension filter; other fields keep the base
        // handling.
        if("dimension".equals(evt.getProperty().getName())){
            evt.getCustomQFilters().add(getDimensionFilter((MemberF7Parameter)getF7Parameter()));
        }
    }

    protected void init_base(){
        super.init_base();
        //未指定维度时取默认维度
        MemberF7Parameter _f7Param = (MemberF7Parameter)getF7Parameter();
        //基础成员设置默认值
        Long dimensionId = _f7Param.getDimensionId();
        // When the parameter has no dimension id, a default one is loaded into the parameter and
        // cached, so later reads of the cached parameter see it.
        if(IDUtils.isNull(dimensionId)){
            dimensionId = getDefaultDimensionId(_f7Param);
            _f7Param.initDimensionInfo(dimensionId);
            this.cacheF7Parameter(getPageCache(), _f7Param);
        }
        // Runs in both cases, so the field shows either the given or the default dimension.
        this.getModel().setValue("dimension", dimensionId);
    }


    @Override
    protected void init_view(){
        super.init_view();
        //恢复默认值
        Object view = this.getModel().getValue("view");
        if(view == null){
            setDefaultView();
        }
    }

    /**
     * Used by init_view and by a dimension change, this sets the default view id computed from the
     * parameter on the parameter, the page cache and the 'view' field.
     */
    protected void setDefaultView(){
        MemberF7Parameter _f7Param = (MemberF7Parameter)getF7Parameter();
        long viewId = getDefaultViewId(_f7Param);
        _f7Param.setViewId(viewId);
        //缓存
        this.cacheF7Parameter(this.getPageCache(), _f7Param);
        //修改界面
        this.getModel().setValue("view",viewId);
    }

    @Override
    protected void initUI(){
        super.initUI();
        // The dimension field and its panel are shown only when the parameter enables dimension
        // choice.
        MemberF7Parameter f7Parameter = (MemberF7Parameter) getF7Parameter();
        //维度
        getView().setVisible(f7Parameter.isEnableDimension(), new String[]{"dimension","dimensionpanel"});
    }


    @Override
    protected EpbsSelectedMember getSelectedMember(Map<String, Object> node, String type) {

        // Returns EpbsSelectedMember, built from the node's id, which fillBillList relies on when
        // it casts.
        return new EpbsSelectedMember().loadMember(IDUtils.toLong(node.get("id")), type, getF7Parameter());
    }

    /**
     * 结果集里设置维度和视图信息
     * */
    protected void fillBillList(@NotNull SelectedMember selectedMember){
        super.fillBillList(selectedMember);
        // Each extra column is written to the row index that the member carries.
        EpbsSelectedMember epbsSelectedMember = (EpbsSelectedMember) selectedMember;
        this.getModel().setValue("shownumber", epbsSelectedMember.getShowNumber(), epbsSelectedMember.getRowIndex());
        this.getModel().setValue("dimid", epbsSelectedMember.getDimId(), epbsSelectedMember.getRowIndex());
        this.getModel().setValue("dimname", epbsSelectedMember.getDimName(), epbsSelectedMember.getRowIndex());
        this.getModel().setValue("viewid", epbsSelectedMember.getViewId(), epbsSelectedMember.getRowIndex());
    }

    protected void propertyChanged_dimension(PropertyChangedArgs evt) {
        if (evt.getChangeSet() != null && evt.getChangeSet().length != 0) {

            ChangeData changeData = evt.getChangeSet()[0];
            // A cleared value that had a previous one is undone: the old dimension is written
            // straight into the data entity, the control is refreshed and the handler stops, so
            // the dimension can't be left empty.
            if(changeData.getNewValue() == null && changeData.getOldValue() != null){
                //删除时塞回原值
                this.getModel().getDataEntity().set("dimension",changeData.getOldValue());
                //再更新
                this.getView().updateView("dimension");
                return;
            }

            AbstractMemberF7Parameter _f7Param = this.getF7Parameter();

            if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
                DynamicObject dimension = (DynamicObject)evt.getChangeSet()[0].getNewValue();

                // Reloads only when the parameter had no dimension or a different one, so picking
                // the same dimension again keeps the view and the tree.
                if(IDUtils.isNull(_f7Param.getDimensionId()) || !_f7Param.getDimensionId().equals(dimension.getLong("id"))) {
                    // Dimension info goes into the parameter first, then the default view is set
                    // and the tree is rebuilt from that updated parameter.
                    _f7Param.initDimensionInfo(dimension.getLong("id"));
                    //默认视图
                    setDefaultView();
                    //树
                    this.init_leftTree(_f7Param);
                }
            }
        }
    }
}
