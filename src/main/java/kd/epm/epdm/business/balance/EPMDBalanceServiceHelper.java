/*
 * Filter helpers shared by the balance-type lists, such as balance and cash flow.
 */
package kd.epm.epdm.business.balance;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 余额类列表（余额、现金流）的公共过滤
 */
public class EPMDBalanceServiceHelper {

    /** 期间默认为当前期间（yyyyMM） */
    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns) {
        for (FilterColumn column : commonFilterColumns) {
            // Only an empty default is filled, so a default that is already configured is kept.
            // The value is the server's current time formatted as a six-digit year and month.
            if ("period".equals(column.getFieldName()) && column.getDefaultValues().isEmpty()) {
                column.setDefaultValues(new SimpleDateFormat("yyyyMM").format(TimeServiceHelper.now()));
            }
        }
    }

    /** 基础资料字段（如 accountbasedata.number）的过滤改为按其文本字段（account）过滤 */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.length; i++) {
            QFilter filter = filters[i];
            String property = filter == null ? null : filter.getProperty();
            if (property != null && property.contains("basedata")) {
                // The property is cut before its first "basedata", while the comparison and value
                // are kept; for example, accountbasedata.number becomes account. Null entries and
                // null properties are skipped.
                filters[i] = new QFilter(property.substring(0, property.indexOf("basedata")), filter.getCP(), filter.getValue());
            }
        }
    }
}
