/*
 * Counts the rows selected by the list's current filters and asks the user to confirm an export of
 * that many rows.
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
 * 列表导出：导出前确认导出的行数
 */
public class ExportBillListService {

    public static void exportConfirm(BillList billList, ConfirmCallBackListener callBack, Consumer<QFilter[]> filterDealer) {
        QFilter[] filters = billList.getQueryFilterParameter().getQFilters().toArray(new QFilter[0]);
        // filterDealer receives the array before the count query and may change its elements in
        // place.
        filterDealer.accept(filters);
        // The count loads every matching id and takes the size.
        int count = QueryServiceHelper.query(billList.getView().getEntityId(), "id", filters).size();
        billList.getView().showConfirm(String.format(ResManager.loadKDString("将导出%s条数据，是否继续？", "ExportBillListService_1",
                "epm-epbs-common", new Object[0]), count), MessageBoxOptions.YesNo, callBack);
    }
}
