/*
 * List page for granting permissions directly to users or user groups. Before the form opens, it
 * runs the shared validateModelAdmin and initFormShowParameter steps and passes the form names
 * used for role and permission assignment. Buttons open data permission or data role pages, either
 * for the one user selected in billlistap or for the user group focused in treeview.
 * beforeItemClick checks that selection first and cancels the click when it does not fit.
 */
package kd.epm.epbs.formplugin.permission.fun;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.data.DataPermRoleHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 用户直接授权列表
 */
public class EpbsUserDirectAssignPermListPlugin extends AbstractBaseListPlugin implements CommonPermService {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        validateModelAdmin(e);
        initFormShowParameter(e);
        e.getFormShowParameter().setCustomParam("formShowParam_formName_assignRole", "epbs_perm_user_assignrole");
        e.getFormShowParameter().setCustomParam("formShowParam_formName_assignPerm", "epbs_perm_user_assignperm");
        super.preOpenForm(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The user-group buttons are hidden when the isPHideUserGroupButton parameter, read with
        // id 0, is true.
        this.getView().setVisible(!ParamSettingServiceHelper.getBoolean(0L, "isPHideUserGroupButton"), new String[]{
                "btn_userassignusrgrp", "btn_usrgrpassignuser"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_allocdataperm":
            case "btn_allocusrgrpdataperm": {
                // The user and user group buttons share one path; only the subject type and the
                // source of the id differ.
                ModelUserTypeEnum type = "btn_allocdataperm".equals(itemKey) ? ModelUserTypeEnum.USER : ModelUserTypeEnum.USERGROUP;
                // 判断是否存在，如果不存在则新增，存在则编辑
                long authTypeId = type == ModelUserTypeEnum.USER ? getSelectUserId() : getUsesrGroupId();
                //打开数据权限角色授权编辑界面
                DataPermRoleHelper.openDataPermRoleEdit(this, itemKey, authTypeId, k -> {
                    k.setCustomParam("dataRoleType", type.getVal());
                    if (DataPermRoleHelper.existsRole(authTypeId)) {
                        k.setCustomParam("roleId", authTypeId);
                        k.setStatus(OperationStatus.EDIT);
                    }
                    k.setCustomParam("authTypeId", authTypeId +"");
                });

                break;
            }
            case "btn_allocdatarole":
            case "btn_allocusrgrpdatarole": {
                //分配数据角色
                ModelUserTypeEnum type = "btn_allocdatarole".equals(itemKey) ? ModelUserTypeEnum.USER : ModelUserTypeEnum.USERGROUP;
                long authTypeId = type == ModelUserTypeEnum.USER ? getSelectUserId() : getUsesrGroupId();
                // Same user or group choice as above, but opens the data role assignment page
                // instead.
                DataPermRoleHelper.openUserAssignDataRolePage(type,authTypeId,this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the focus node id cached on the page, falls back to the tree's own focus state, and
     * keeps the part before the first dash, so node 123-x gives 123; beforeItemClick rejects a
     * null focus id for the group buttons.
     */
    public long getUsesrGroupId() {
        String focusNodeId = this.getView().getPageCache().get("focusNodeId");
        TreeView userGroupTree = this.getControl("treeview");

        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
        }
        focusNodeId = focusNodeId.split("-")[0];
        return IDUtils.toLong(focusNodeId);
    }

    /**
     * Returns the first selected primary key; for the user buttons, beforeItemClick has already
     * required exactly one selection.
     */
    public long getSelectUserId() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // 获取选择的用户id
        Object[] selectedRealRows = billList.getSelectedRows().getPrimaryKeyValues();
        long userId = IDUtils.toLong(selectedRealRows[0]);
        return userId;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // Selected keys are read for every item, though only the user buttons use them.
        BillList billList = (BillList)this.getView().getControl("billlistap");

        // 获取选择的用户id
        Object[] selectedRealRows = billList.getSelectedRows().getPrimaryKeyValues();

        boolean ifNeedCancel = false;
        switch (itemKey) {
            case "btn_allocdataperm":
            case "btn_allocdatarole": {
                // User buttons need exactly one selected user, and it may not be the current user;
                // each failing case shows a message and cancels the click.
                if (selectedRealRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "EpbsUserDirectAssignPermListPlugin_1", "epm-epbs-formplugin"));
                    ifNeedCancel = true;
                } else if (selectedRealRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一个用户。", "EpbsUserDirectAssignPermListPlugin_2", "epm-epbs-formplugin"));
                    ifNeedCancel = true;
                } else if(String.valueOf(RequestContext.get().getCurrUserId()).equals(selectedRealRows[0].toString())){
                    this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "EpbsUserDirectAssignPermListPlugin_3", "epm-epbs-formplugin"));
                    ifNeedCancel = true;
                }
                break;
            }
            case "btn_allocusrgrpdataperm":
            case "btn_allocusrgrpdatarole":
                String focusNodeId = this.getView().getPageCache().get("focusNodeId");
                TreeView userGroupTree = this.getControl("treeview");
                if (StringUtils.isEmpty(focusNodeId)) {
                    focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
                }
                // Group buttons need a focused node that is neither missing nor the fixed node id
                // compared here.
                if("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId) || focusNodeId==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”节点。", "EpbsUserDirectAssignPermListPlugin_4", "epm-epbs-formplugin"));
                    ifNeedCancel = true;
                }
                break;

        }

        if (ifNeedCancel) {
            evt.setCancel(true);
        }
    }

}
