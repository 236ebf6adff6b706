/*
 * Wires an F7 list page for picking authorization-set records, inside the callback passed to
 * AuthSetF7Helper.isFormPermControl. initialize registers a filter listener and two confirm hooks
 * on the billlistap list. The filter restricts lists other than epbs_auth_bizset to the model
 * given in the page's custom parameters. A row double-click and a btnok click both go through
 * sendResult. sendResult turns the selected rows into beans through the implementing class's
 * formatAuthSetRecord and sends them to epbs_auth_set_form, and a failed reply shows its message
 * and cancels the event.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;

public interface IAuthSetF7Plugin extends IPluginProviderService {

    default void initialize() {
        AuthSetF7Helper.isFormPermControl(getView(), flag -> {
            BillList billList = this.getView().getControl("billlistap");
            // Each filter event repeats the isFormPermControl gate and asks isDefaultSet again, so
            // the condition follows the view's current state.
            billList.addSetFilterListener(setFilterEvent -> AuthSetF7Helper.isFormPermControl(getView(), a -> this.setAuthSetQFilter(AuthSetF7Helper.isDefaultSet(getView()), setFilterEvent)));
            billList.addListRowDoubleClickListener(new ListRowClickListener() {
                @Override
                public void listRowDoubleClick(ListRowClickEvent evt) {
                    // The consumer cancels the double-click only when sending fails; on success or
                    // with no selection the event goes on unchanged.
                    IAuthSetF7Plugin.this.sendResult(result -> evt.setCancel(true));
                }
            });
            Control c = this.getView().getControl("btnok");
            // btnok is hooked only when the control supports clicks; otherwise only the
            // double-click goes through sendResult.
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new ClickListener() {
                    @Override
                    public void beforeClick(BeforeClickEvent evt) {
                        IAuthSetF7Plugin.this.sendResult(result -> evt.setCancel(true));
                    }
                });
            }
        });
    }

    default void setAuthSetQFilter(boolean isDefaultSet, SetFilterEvent e) {
        BillList billList = this.getView().getControl("billlistap");
        // Other forms get model = the 'model' custom parameter, plus issysdimension = 1 for the
        // default set, plus the dimension condition from getDimNumsForQF. The bizset form gets no
        // extra filter.
        if (!billList.getBillFormId().equals("epbs_auth_bizset")) {
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            QFilter qFilter = new QFilter("model", "=", modelId);
            if (isDefaultSet) {
                qFilter.and("issysdimension", "=", "1");
            }
            qFilter.and(AuthSetF7Helper.getDimNumsForQF(isDefaultSet, modelId, this.getView()));
            e.getQFilters().add(qFilter);
        }

    }

    Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection selectedRows);

    /**
     * The consumer is called only with null, and only when sendMessage returns a non-null
     * unsuccessful result; a null result counts as success. An empty selection sends nothing.
     */
    default void sendResult(Consumer consumer) {
        AuthSetF7Helper.isFormPermControl(getView(), flag -> {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            if (!selectedRows.isEmpty()) {
                EpbsOperationResult res = sendMessage("epbs_auth_set_form",
                        new EpbsContext("setEntry", formatAuthSetRecord(selectedRows)));
                if (res != null && !res.isSuccess()) {
                    getView().showTipNotification(res.getMsg());
                    consumer.accept(null);
                }
            }
        });
    }

}
