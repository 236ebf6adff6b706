/*
 * Member tree F7 that adds view selection. When the view picker opens, its lookup is narrowed by a
 * view filter built from the current F7 parameter. When the form opens with an empty view, a
 * default view id is written to the parameter, the page cache and the 'view' field.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.formplugin.member.f7.MemberTreeF7Base;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsMemberTree;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

/**
 * 支持视图选择的成员树F7
 * */
public class EpbsMemberTreeF7 extends MemberTreeF7Base implements IMetaDataEntity, IEpbsMemberTree, IEpbsSelectedF7Cache {

    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        super.beforeF7Select_view(evt);
        // Added after the base filters, so the view lookup offers only the views getViewFilter
        // allows for this parameter.
        evt.getCustomQFilters().add(getViewFilter((MemberF7Parameter)getF7Parameter()));
    }

    @Override
    protected void init_view(){
        super.init_view();
        //恢复默认值
        Object view = this.getModel().getValue("view");
        // A default is filled only when the field is empty, so a view already in the model is
        // kept.
        if(view == null){
            MemberF7Parameter _f7Param = (MemberF7Parameter)getF7Parameter();
            long viewId = getDefaultViewId(_f7Param);
            // The parameter and its cached copy get the id before the field does, so all three
            // hold the same view.
            _f7Param.setViewId(viewId);
            //缓存
            this.cacheF7Parameter(this.getPageCache(), _f7Param);
            //修改界面值
            this.getModel().setValue("view",viewId);
        }
    }
}
