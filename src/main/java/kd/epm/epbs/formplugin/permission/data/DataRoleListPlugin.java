/*
 * Backs a data-role list page, with role groups in the left tree and roles in the "billlistap"
 * list on the right. The list filter keeps only roles of type "0" and, when a group is chosen,
 * only that group's roles. Toolbar buttons, hyperlinks and row edits open role edit, copy or
 * user-assignment forms, taking the role id from the list's focused row. When the new, copy or
 * edit forms close the list is refreshed. A confirmed delete removes the focused role, logs it and
 * refreshes.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.DataPermRoleHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.formplugin.grouptree.BaseTreeWithGroupListPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数据角色列表插件
 *
 */
public class DataRoleListPlugin extends BaseTreeWithGroupListPlugin {

    /**
     * 获取左侧实体
     */
    @Override
    protected String getLeftEntity() {
        return "epbs_dataperm_rolegroup";
    }

    /**
     * 获取右侧实体
     */
    @Override
    protected String getRightEntity() {
        return "epbs_dataperm_role";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        // Routes the list's filter building to setFilter below, so every list load gets the type
        // and group conditions.
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验是否是Admin
        this.validateModelAdmin(e);
    }

    /**
     * 重写父类的itemClick
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
                // The new role form receives the current group and the focused role id, which is 0
                // when no row is selected.
                DataPermRoleHelper.openDataPermRoleEdit(this, itemKey, null, k -> {
                    k.setCustomParam("group", this.getGroupId());
                    k.setCustomParam("parent", this.getRightSelectId());
                });
                break;
            case "bar_assignuser":
                DataRoleF7Helper.openAssignUserForm(false, itemKey, this.getRightSelectId(), this);
                break;
            case "bar_assignusergrp":
                DataRoleF7Helper.openAssignUserForm(true, itemKey, this.getRightSelectId(), this);
                break;
            case "bar_copy":
                // getRightSelectId gives 0 rather than null when nothing is selected, so comparing
                // with 0 is enough to detect "no selection".
                Long rightSelectId = this.getRightSelectId();
                if (rightSelectId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的角色。", "DataRoleListPlugin_1", "epm-epbs-formplugin", new Object[0]));
                    return;
                } else {
                    Long roleId = this.getRightSelectId();
                    if (DataRoleF7Helper.checkRoleUsePerm(roleId, this.getView())) {
                        // The copy is created before the edit form opens, and the form then edits
                        // the new role id; "isCopy" keeps the role number editable there.
                        Long newRoleId = DataPermRoleHelper.copyRole(roleId);
                        DataPermRoleHelper.openDataPermRoleEdit(this, itemKey, null, k -> {
                            k.setCustomParam("roleId", newRoleId);
                            k.setStatus(OperationStatus.EDIT);
                            k.setCustomParam("isCopy", "1");
                        });
                    }
                    // This break sits inside the else branch, so a successful copy does not fall
                    // through to the default case.
                    break;
                }
            default:
                super.itemClick(evt);
        }
    }

    @Override
    protected void rightEdit(Long editId) {
        // Row edits and hyperlinks both use the action id "bar_edit", which closedCallBack uses to
        // refresh the list.
        DataPermRoleHelper.openDataPermRoleEdit(this, "bar_edit", editId, k -> {
            k.setStatus(OperationStatus.EDIT);
            k.setCustomParam("roleId", editId);
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicking a tree node only reloads the list; the new group takes effect through setFilter
        // reading getGroupId.
        this.refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 只查询type为0的角色
        final QFilter qFilter = new QFilter("type", "=", "0");

        final Long groupId = this.getGroupId();
        // A null or non-positive group id, such as a root with no real group, leaves the group
        // condition off, so roles of all groups are listed.
        if (null != groupId && groupId > 0) {
            qFilter.and("group", "=", groupId);
        }
        e.getQFilters().add(qFilter);
    }

    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // NumberUtils.toLong yields 0 when the focused key is not numeric.
        Long pkValue = NumberUtils.toLong(billList.getFocusRowPkId().toString());
        this.checkOperationPerm("tblupdate");
        this.rightEdit(pkValue);
        // Cancelling stops the default hyperlink handling, so only the custom edit form opens.
        args.setCancel(true);
    }

    @Override
    protected Long getRightSelectId() {
        BillList billList = this.getControl("billlistap");
        // Both a non-empty selection and a focused row are required; if either is missing the
        // result is 0.
        if (CollectionUtils.isNotEmpty(billList.getSelectedRows()) && null != billList.getFocusRowPkId()) {
            return NumberUtils.toLong(billList.getFocusRowPkId().toString());
        }
        return 0L;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (closedCallBackEvent.getReturnData() != null) {
            // Chooses the first AuthTypeEnum constant whose lower-cased name appears in the action
            // id and shows a success message for it. This branch returns early, so the list is not
            // refreshed and super is not called.
            Optional<AuthTypeEnum> first = Arrays.stream(AuthTypeEnum.values()).filter(e -> actionId.contains(e.name().toLowerCase())).findFirst();
            if (first.isPresent()) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s保存成功。", "DataRoleListPlugin_2", "epm-epbs-formplugin", new Object[0]), first.get().getDesc().getLocaleString()));
                return;
            }
        }

        // Only closes of the new, copy or edit forms refresh the list; other action ids go to the
        // parent.
        if (actionId.equals("bar_new") || actionId.equals("bar_copy") || actionId.equals("bar_edit")) {
            this.refreshBillList();
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("bar_delete".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // Deletes only the focused row, so one role is removed even when several rows are
            // selected.
            DataPermRoleHelper.delete(Collections.singleton(this.getRightSelectId()));
            // 记录日志
            this.writeLog("epbs_dataperm_role", OperationTypeEnum.DELETE, new Object[]{this.getRightSelectId()});
            // Refreshing clears the selection, so the deleted row's id does not stay selected.
            this.refreshBillList();
        } else {
            super.confirmCallBack(messageBoxClosedEvent);
        }
    }

}
