/*
 * Sanitizes a display label for use as a SQL alias; null and empty labels come back unchanged.
 */
package kd.epm.epdm.common.database;

/**
 * 数据模型的 SQL 命名
 */
public class ModelUtils {

    /** 可作 SQL 别名的标签：字母、数字、下划线与汉字之外的字符换成下划线，数字开头加下划线 */
    public static String validityASLabel(String label) {
        if (label == null || label.isEmpty()) {
            return label;
        }
        String as = label.replaceAll("[^\\w\\u4e00-\\u9fa5]", "_");
        // For example, "1 amount-x" first becomes "1_amount_x" and then "_1_amount_x".
        return Character.isDigit(as.charAt(0)) ? "_" + as : as;
    }
}
