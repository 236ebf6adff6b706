/*
 * Provides the edit form for a dimension type record. When the form is in EDIT status, it locks
 * the code, short code and app code fields. Before a "save" it checks the two code formats and
 * looks for existing epbs_dimtype rows with the same codes, then stamps the audit fields. After a
 * successful Save, it passes the saved primary keys back to the opener and closes. A failed check
 * cancels the save and stops the remaining steps, so the audit stamping runs only after every
 * check has passed.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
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
 * description: 维度类型编辑界面
 *
 */
public class DimensionTypeEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Applies the same field lock as afterLoadData, so the edit-status check runs on both the
     * new-data path and the load-data path.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.EDIT)) {
            // 编辑状态下编码、简码、应用编码不可修改
            this.getView().setEnable(false, "number", "shortnumber", "appnumber");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        //判断表单状态为编辑状态时number不可编辑
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.EDIT)) {
            // 编辑状态下编码、简码、应用编码不可修改
            this.getView().setEnable(false, "number", "shortnumber", "appnumber");
        }
    }

    /**
     * Only the "save" operation type is handled. The checks run in a fixed order, and the first
     * one that fails shows a five-second tip, cancels the operation and returns.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            // All three values are cast to String. The format rules for number and shortnumber
            // live in NumberRuleUtils, which supplies both the pass/fail result and the tip text.
            String number = (String) dataModel.getValue("number");
            String appnumber = (String) dataModel.getValue("appnumber");
            String shortnumber = (String) dataModel.getValue("shortnumber");
            //校验维度类型编码
            if (!NumberRuleUtils.checkNumber(number)) {
                this.getView().showTipNotification(NumberRuleUtils.getMessage(), 5000);
                args.setCancel(true);
                return;
            }
            //校验维度类型简码
            if (!NumberRuleUtils.checkShortNumber(shortnumber)) {
                this.getView().showTipNotification(NumberRuleUtils.getShrotNumberMessage(), 5000);
                args.setCancel(true);
                return;
            }

            // 判断编码是否重复
            QFilter filter = new QFilter("number", "=", String.valueOf(number))
                    .and(new QFilter("appnumber", "=", String.valueOf(appnumber)));
            // The duplicate query is scoped by number together with appnumber, so the same number
            // under a different appnumber does not count as a repeat.
            boolean existRepeatNumber = QueryServiceHelper.exists("epbs_dimtype", new QFilter[]{filter});
            // The query runs in every status, but a match cancels the save only in ADDNEW status.
            // In EDIT status these fields are locked, and the record being edited would itself
            // match the filter.
            if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "DimensionTypeEditPlugin_1", "epm-epbs-formplugin",new Object[0]), number));
                args.setCancel(true);
                return;
            }
            // 简码是否重复
            filter = new QFilter("shortnumber", "=", String.valueOf(shortnumber))
                    .and(new QFilter("appnumber", "=", String.valueOf(appnumber)));
            // Short code uniqueness is checked the same way, also scoped by appnumber and enforced
            // only for new records.
            existRepeatNumber = QueryServiceHelper.exists("epbs_dimtype", new QFilter[]{filter});
            if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“简码重复。", "DimensionTypeEditPlugin_2", "epm-epbs-formplugin",new Object[0]), shortnumber));
                args.setCancel(true);
                return;
            }

            // New records get creator and createtime as well as modifier and modifytime; edits
            // update only the modifier pair. The user id comes from RequestContext as a string and
            // is parsed to a long.
            if (status.equals(OperationStatus.ADDNEW)) {
                this.getView().getModel().setValue("creator", Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("createtime", TimeServiceHelper.now());
                this.getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("modifytime",TimeServiceHelper.now());
            } else {
                this.getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("modifytime",TimeServiceHelper.now());
            }
        }
    }


    /**
     * Only a Save whose validation succeeded returns the list of successful primary keys and
     * closes the form. Any other operation, or a failed save, leaves the form open with nothing
     * returned.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && issuccess) {
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }


}
