package kd.epm.epdm.business.balance;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 余额类列表（余额、现金流）的公共过滤
 */
public class EPMDBalanceServiceHelper {

    /** 期间默认为当前期间（yyyyMM） */
    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns) {
        for (FilterColumn column : commonFilterColumns) {
            if ("period".equals(column.getFieldName()) && column.getDefaultValues().isEmpty()) {
                column.setDefaultValues(new SimpleDateFormat("yyyyMM").format(TimeServiceHelper.now()));
            }
        }
    }
}
