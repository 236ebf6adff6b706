/*
 * Selected-member F7 page that loads member rows from the entity cache and, on return, passes the
 * chosen view to the parent inside the F7 parameter. getInitMembers supplies the candidate rows
 * keyed by id. returnData must copy the view number into f7Param before getReturnData builds the
 * result from that parameter, the selection and the data params.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.MemberSelectedF7;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 已选成员F7，回传时带上所选视图
 * */
@SuppressWarnings("deprecation")
public class EpbsMemberSelectedF7 extends MemberSelectedF7 implements IEpbsSelectedF7Cache {

    /**
     * 过滤后的数据
     * @param _f7Param 参数
     * @param filters 过滤
     * @return id=>DynamicObject
     */
    @Override
    protected Map<Object, DynamicObject> getInitMembers(AbstractMemberF7Parameter _f7Param, QFilter[] filters) {

        // Loads id, name, number, shownumber, dimension, view and parent for the parameter's base
        // entity, filtered by the given filters.
        return BusinessDataServiceHelper.loadFromCache(_f7Param.baseEntityNumber(),
                "id,name,number,shownumber,dimension,view,parent", filters, null);
    }

    @Override
    public void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData,
                           @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams){
        //准备回调参数
        DynamicObject viewObj = (DynamicObject)getView().getModel().getValue("view");
        // With no view picked on the form, the parameter keeps whatever view number it already
        // had.
        if(viewObj != null)
            f7Param.setViewNumber(viewObj.getString("number"));
        // The view number is set first, so the data built here and sent to the parent carries it.
        getView().returnDataToParent(getReturnData(f7Param, selectData, dataParams));
    }
}
