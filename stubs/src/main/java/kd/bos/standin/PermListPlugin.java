// Stand-in for the Kingdee Cosmic platform: its own plug-in of the role list and the user list. New, modify and a row's
// hyperlink of the role list open the app's role editor (<app>_perm_role, else the platform's perm_role); its items open
// the role-assignment forms (tbldim2user the left, tbluser2dim the right form) for the selected role, and the user
// list's the assign-role and direct-permission pages for the ticked user, named by the parameters the list opens with;
// each form gets the list's parameters (the apps, the dimension type, the administered models) and roleId= or userId=.
package kd.bos.standin;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class PermListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if (!"perm_role".equals(((IListView) getView()).getBillFormId()) || !("new".equals(key) || "modify".equals(key))) {
            return;
        }
        args.setCancel(true);
        Object[] selected = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if ("modify".equals(key) && selected.length == 0) {
            getView().showTipNotification("请选择要修改的角色。");
            return;
        }
        openRoleEditor("modify".equals(key) ? selected[0] : null);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("perm_role".equals(((IListView) getView()).getBillFormId())) {
            args.setCancel(true);
            openRoleEditor(((BillList) getControl("billlistap")).getFocusRowPkId());
        }
    }

    private void openRoleEditor(Object roleId) {
        String appForm = getView().getFormShowParameter().getAppId() + "_perm_role";
        BaseShowParameter editor = new BaseShowParameter();
        editor.setFormId(Metadata.form(appForm) != null ? appForm : "perm_role");
        editor.setCustomParams(getView().getFormShowParameter().getCustomParams());
        if (roleId != null) {
            editor.setStatus(OperationStatus.EDIT);
            editor.setPkId(roleId);
        }
        getView().showForm(editor);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "tbldim2user":
                open("formShowParm_RoleAssignFormName_left", "roleId", "请选择一个角色。");
                break;
            case "tbluser2dim":
                open("formShowParm_RoleAssignFormName_right", "roleId", "请选择一个角色。");
                break;
            case "btn_assignrole":
                open("formShowParam_formName_assignRole", "userId", "请选择一个用户。");
                break;
            case "btn_assignperm":
                open("formShowParam_formName_assignPerm", "userId", "请选择一个用户。");
                break;
            default:
                break;
        }
    }

    /** The form the list's parameter names, for the one selected row. */
    private void open(String formParam, String idParam, String selectOne) {
        Object[] selected = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (selected.length != 1) {
            getView().showTipNotification(selectOne);
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId((String) getView().getFormShowParameter().getCustomParam(formParam));
        form.setCustomParams(getView().getFormShowParameter().getCustomParams());
        form.setCustomParam(idParam, String.valueOf(selected[0]));
        getView().showForm(form);
    }
}
