/*
 * Writes rows to a single-sheet Excel workbook with Apache POI: row 0 takes the display headers,
 * and each later row takes the values of the headerList fields, replaced by mapped text where the
 * conversion map has an entry. The workbook bytes are then stored as a temporary file whose URL is
 * returned.
 */
package kd.epm.epbs.business.bd.manage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 基础资料导出：按表头把数据写成 Excel，存为临时文件，返回下载地址
 */
public class ManageImportHelper {

    /**
     * 30 × 60 = 1800, passed as the timeout of the temporary file.
     */
    private static final int TIMEOUT = 30 * 60;

    /**
     * @param headerList   取值字段
     * @param showHeadList 表头显示文本
     * @param columnWidths 列宽（字符数）
     * @param conversionMap 字段 -&gt; (值 -&gt; 显示文本)
     */
    public static String handleExportData(List<DynamicObject> exportData, List<String> headerList, List<String> showHeadList,
                                          List<String> columnWidths, Map<String, HashMap<String, String>> conversionMap, String fileName) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row head = sheet.createRow(0);
            // Header cells follow showHeadList while data cells follow headerList, so both lists
            // must be in the same order.
            for (int i = 0; i < showHeadList.size(); i++) {
                head.createCell(i).setCellValue(showHeadList.get(i));
                if (i < columnWidths.size()) {
                    // POI column width counts 1/256 of a character, so a width of "20" becomes
                    // 5120; each entry must parse as an integer.
                    sheet.setColumnWidth(i, Integer.parseInt(columnWidths.get(i)) * 256);
                }
            }
            int r = 1;
            for (DynamicObject data : exportData) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < headerList.size(); i++) {
                    String field = headerList.get(i);
                    Object value = data.get(field);
                    String text = value == null ? "" : String.valueOf(value);
                    Map<String, String> conversion = conversionMap.get(field);
                    // Null values become empty cells; values missing from the field's mapping are
                    // written unchanged.
                    if (conversion != null && conversion.containsKey(text)) {
                        text = conversion.get(text);
                    }
                    row.createCell(i).setCellValue(text);
                }
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        } catch (IOException e) {
            // I/O failures surface as a business exception carrying the original message.
            throw new KDBizException(e.getMessage());
        }
    }
}
