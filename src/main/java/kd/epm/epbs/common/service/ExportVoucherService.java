/*
 * Asks the user to confirm a voucher list export. The count is taken from voucher description rows
 * after the list's voucher filters are rewritten.
 */
package kd.epm.epbs.common.service;

import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证列表导出：导出前确认导出的凭证行数
 */
public class ExportVoucherService {

    public static void exportConfirm(BillList billList, ConfirmCallBackListener callBack, Consumer<QFilter[]> filterDealer) {
        QFilter[] filters = billList.getQueryFilterParameter().getQFilters().toArray(new QFilter[0]);
        filterDealer.accept(filters);
        // Filters that cannot be mapped are dropped, so the count may cover more rows than the
        // list filters alone select.
        int count = QueryServiceHelper.query("epdm_voucherdesc", "id", new EPMDVoucherProChange().changeFilterByArray(filters)).size();
        billList.getView().showConfirm(String.format(ResManager.loadKDString("将导出%s条数据，是否继续？", "ExportVoucherService_1",
                "epm-epbs-common", new Object[0]), count), MessageBoxOptions.YesNo, callBack);
    }
}
