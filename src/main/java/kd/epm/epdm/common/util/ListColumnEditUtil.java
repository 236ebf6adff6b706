/*
 * Formats list columns that the predicate picks as amounts. Other columns, and values that are not
 * BigDecimal, keep their default formatting.
 */
package kd.epm.epdm.common.util;

import java.math.BigDecimal;
import java.util.function.Predicate;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;

/**
 * 列表列的显示
 */
public class ListColumnEditUtil {

    /** 选中的金额列：去掉多余的零，值为零时不显示 */
    public static void formatDecimalAndHideZero(PackageDataEvent e, Predicate<String> isDecimalColumn) {
        String key = ((AbstractColumnDesc) e.getSource()).getKey();
        if (!isDecimalColumn.test(key)) {
            return;
        }
        Object value = e.getRowData().get(key);
        if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            // A zero of any scale shows blank. Otherwise 12.5000 shows "12.5", and 100.00 shows
            // "100", because toPlainString avoids the 1E+2 that stripTrailingZeros leaves.
            e.setFormatValue(decimal.signum() == 0 ? "" : decimal.stripTrailingZeros().toPlainString());
        }
    }
}
