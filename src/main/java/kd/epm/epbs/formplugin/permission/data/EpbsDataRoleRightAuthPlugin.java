/*
 * Right-side permission plugin for data roles. Clicking a dimension number cell, whose key starts
 * with number_dim, opens the member F7 as a modal for that dimension, with a required single
 * selection. The close callback id carries the cell key and the row index joined by "#". This lets
 * the returned member be written to the row that was current at click time, even if the current
 * row changes while the F7 is open.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

/**
 * 基础服务体系的数据角色右侧权限页面：维度编码单元格通过维度成员F7选择成员
 */
public class EpbsDataRoleRightAuthPlugin extends DataRoleRightAuthPlugin {

    private static final String MEMBER_F7 = "epbs_memberf7";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // getIndex turns the cell key into the index passed to getDimNumberMap and, later, to
        // fillEntryRowValue.
        if (key.startsWith("number_dim")) {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            // With no current entry row there is nowhere to put the chosen member, so the F7 is
            // not opened.
            if (row < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分录行。", "EpbsDataRoleRightAuthPlugin_1", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            AuthSetDetailBean detail = getDimNumberMap(getIndex(key));
            MemberF7Parameter f7Parameter = new MemberF7Parameter();
            f7Parameter.setModelId(getModelId());
            f7Parameter.setDimensionNumber(detail.getDimNumber());
            f7Parameter.setMustSelected(true);
            f7Parameter.setMultiSelect(false);
            f7Parameter.setNewReturn(true);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(MEMBER_F7);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The parameter is sent as JSON together with its concrete class name.
            parameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Parameter));
            parameter.setCustomParam("Member_F7_Param_ClassName", f7Parameter.getClass().getName());
            // For example, key number_dim3 clicked on row 2 gives the action id number_dim3#2,
            // which closedCallBack splits apart again.
            parameter.setCloseCallBack(new CloseCallBack(this, key + "#" + row));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 成员F7返回的成员（id、编码、名称、范围……）填入单元格所在行的该维度
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A return that is not a Map, or an empty Map, is ignored, and the row stays unchanged.
        if (actionId.startsWith("number_dim") && returnData instanceof Map && !((Map<?, ?>) returnData).isEmpty()) {
            String[] keyAndRow = actionId.split("#");
            // The selection is single, so only the first value of the map is used.
            SelectedMember member = ((Map<String, SelectedMember>) returnData).values().iterator().next();
            PermMemberBean bean = new PermMemberBean();
            bean.setMemberid(String.valueOf(member.getId()));
            bean.setDimnumber(member.getNumber());
            bean.setName(member.getName());
            bean.setScope(member.getScope());
            // keyAndRow[0] is the cell key and keyAndRow[1] is the row index captured at click
            // time.
            fillEntryRowValue(bean, getIndex(keyAndRow[0]), Integer.parseInt(keyAndRow[1]));
        }
    }
}
