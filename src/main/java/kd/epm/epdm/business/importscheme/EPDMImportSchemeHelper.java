/*
 * Converts and checks the start column of an import scheme, written as an Excel column name such
 * as A, B or AA; colIndex and colName map names to 0-based indices and back.
 */
package kd.epm.epdm.business.importscheme;

import java.util.Locale;

/**
 * 导入方案：起始列（Excel 列名 A、B…AA）的默认值、转换与校验
 */
public class EPDMImportSchemeHelper {

    private static final String COL_PATTERN = "[A-Za-z]{1,3}";

    /** 附件类型为 Excel 时起始列为列名：输入的列序号（1 起）转为列名，字母转为大写 */
    public static String startColConvert(String col, String type) {
        String trimmed = col.trim();
        if (!isExcel(type)) {
            return trimmed;
        }
        // For Excel types a positive number is a 1-based column, e.g. 28 becomes colName(27) = AB;
        // any other input is only upper-cased.
        if (trimmed.matches("\\d+") && Integer.parseInt(trimmed) > 0) {
            return colName(Integer.parseInt(trimmed) - 1);
        }
        return trimmed.toUpperCase(Locale.ROOT);
    }

    public static String startColDefault(String type) {
        // The type is not used; the default is always A.
        return "A";
    }

    public static boolean startColCheck(String col) {
        // Accepts one to three letters after trimming.
        return col != null && col.trim().matches(COL_PATTERN);
    }

    /** 列名转为列序号（0 起）：A→0，Z→25，AA→26 */
    public static int colIndex(String col) {
        int index = 0;
        for (char c : col.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            // The name is read as base 26 with digits 1 to 26: AB is 1*26+2 = 28, and subtracting
            // 1 gives index 27.
            index = index * 26 + (c - 'A' + 1);
        }
        return index - 1;
    }

    /** 列序号（0 起）转为列名 */
    public static String colName(int index) {
        StringBuilder name = new StringBuilder();
        // Each pass takes the last letter and moves on to (i-1)/26. For index 27, i = 28 gives B,
        // then i = 1 gives A, so the name is AB.
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            name.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return name.toString();
    }

    public static boolean isExcel(String type) {
        return "xlsx".equalsIgnoreCase(type) || "xls".equalsIgnoreCase(type);
    }
}
