/*
 * Backs the catalog edit form. A new record takes its parent from the "parent" show parameter, and
 * the number is locked when editing. On save, the number is checked against the coding rule, and
 * for new records against existing catalogs. The long name is built from the parent, and creator
 * and modifier stamps are set. After a successful save, the saved ids are returned to the opening
 * page and the form closes.
 */
package kd.epm.epbs.formplugin.bd.manage;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * 管理分类
 */
public class ManageCatalogPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objParent = map.get("parent");
        // The parent is set from the show parameter unless that value equals the string "0".
        if (!"0".equals(objParent)) {
            this.getModel().setValue("parent", objParent);
        }
        // Marks the page cache with isSave = "1" for each new record.
        this.getPageCache().put("isSave", "1");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus(); // 获取单据窗体状态
        // In edit mode the number field is disabled, so an existing catalog's code cannot change.
        if (status.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"number"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();

            // 系统保存自定义编码规则校验
            String number = (String) dataModel.getValue("number");
            // A number that breaks the coding rule cancels the save and shows the rule message for
            // 5000 ms.
            if (!NumberRuleUtils.checkNumberV2(number)) {
                this.getView().showTipNotification(NumberRuleUtils.getMessageV2(), 5000);
                args.setCancel(true);
                return;
            }

            // 编码重复校验
            QFilter filter = new QFilter("number", "=", String.valueOf(number));
            // The duplicate check only blocks new records, because an edited catalog would always
            // find its own number.
            boolean existRepeatNumber = QueryServiceHelper.exists("epbs_basedatacatalog", new QFilter[]{filter});

            OperationStatus status = this.getView().getFormShowParameter().getStatus(); // 获取单据窗体状态
            if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。",
                        "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0]), number));
                args.setCancel(true);
                return;
            }

            // 长名称由父级长名称拼接父级id
            DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
            if (parent != null) {
                dataModel.setValue("longname", parent.getString("longname") + "." + parent.getString("id"));
            }

            // New records get creator, create time, modifier and modify time; edits refresh only
            // the modifier and modify time.
            if (status.equals(OperationStatus.ADDNEW)) {
                this.getView().getModel().setValue("creator",
                        Long.parseLong(RequestContext.get().getUserId())); // 创建人
                this.getView().getModel().setValue("createtime",
                        TimeServiceHelper.now()); // 创建时间
                this.getView().getModel().setValue("modifier",
                        Long.parseLong(RequestContext.get().getUserId())); // 修改人
                this.getView().getModel().setValue("modifytime",
                        TimeServiceHelper.now()); // 修改时间
            } else {
                this.getView().getModel().setValue("modifier",
                        Long.parseLong(RequestContext.get().getUserId())); // 修改人
                this.getView().getModel().setValue("modifytime",
                        TimeServiceHelper.now()); // 修改时间
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        super.afterDoOperation(e);
        // The ids are returned and the form closed only after a Save whose validation succeeded;
        // any other operation leaves the form open.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && issuccess) {
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

}
