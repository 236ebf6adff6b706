/*
 * Reads the data rows of an Excel import file for an import scheme. readRows opens the workbook
 * through EPDMImportSchemeAttService.open and picks the scheme's sheet. It then maps each field
 * from mappedFields() to a column through the shared titles method. Every non-empty row below the
 * title row becomes a map from field name to cell value, plus the row number the user sees in
 * Excel. value converts one cell into a Java value, and the count of parsed rows is written into
 * the EPDMImportInfo passed in.
 */
package kd.epm.epdm.business.importscheme;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

/**
 * Excel 文件的引入：方案的工作表，标题行为方案的起始行（起始列起），其下各行为数据；按方案字段的列名取值，空行跳过
 */
public class EPDMExcelImportService extends EPDMAbstractImportService {

    public EPDMExcelImportService(IAppCache appCache, DynamicObject scheme, long logId) {
        super(appCache, scheme, logId);
    }

    @Override
    protected List<Map<String, Object>> readRows(String filePath, EPDMImportInfo info) {
        // The try-with-resources closes the workbook on every exit, including when one of the
        // KDBizExceptions below is thrown.
        try (Workbook workbook = EPDMImportSchemeAttService.open(filePath)) {
            String sheetName = scheme.getString("sheet");
            // A blank sheet name in the scheme means the first sheet; a name the workbook lacks
            // yields null.
            Sheet sheet = sheetName == null || sheetName.isEmpty() ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入文件中没有工作表%s。", "EPDMExcelImportService_1", "epm-epbs-business"), sheetName));
            }
            String startCol = scheme.getString("startcol");
            // startrow is the 1-based title row and is raised to at least 1. As a 0-based index it
            // is also the first data row, e.g. startrow 3 reads titles from Excel row 3 and data
            // from Excel row 4.
            int startRow = Math.max(scheme.getInt("startrow"), 1);
            // When titles repeat, only the leftmost column is kept, so a field always reads that
            // one column.
            Map<String, Integer> titles = EPDMImportSchemeAttService.titles(sheet, startCol == null || startCol.isEmpty() ? "A" : startCol, startRow);
            Map<String, Integer> columns = new LinkedHashMap<>();
            // Every mapped field must find its column name among the titles, or the import stops
            // before any row is read.
            for (DynamicObject field : mappedFields()) {
                Integer column = titles.get(field.getString("colname"));
                if (column == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("引入文件的工作表%1$s中没有列%2$s。", "EPDMExcelImportService_2", "epm-epbs-business"),
                            sheet.getSheetName(), field.getString("colname")));
                }
                columns.put(field.getString("fieldname"), column);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // getLastRowNum is inclusive. Rows never written come back null, give all-null values
            // and are skipped as empty.
            for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, Object> values = new LinkedHashMap<>();
                boolean empty = true;
                for (Map.Entry<String, Integer> column : columns.entrySet()) {
                    Object value = row == null ? null : value(row.getCell(column.getValue()));
                    values.put(column.getKey(), value);
                    // A row is kept if any mapped cell has a non-empty value; a BOOLEAN false
                    // still counts, because its text is "false".
                    empty &= value == null || value.toString().isEmpty();
                }
                if (!empty) {
                    // r is 0-based, so r + 1 is the row number a user sees in Excel.
                    values.put(ROW_NUMBER, r + 1);
                    rows.add(values);
                    info.setResolveRow(rows.size());
                }
            }
            return rows;
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("引入文件不是可读取的Excel文件：%s", "EPDMExcelImportService_3", "epm-epbs-business"), e.getMessage()));
        }
    }

    /** 单元格的值：数字为 BigDecimal，日期为 Date，文本去掉首尾空白；公式取其结果 */
    private static Object value(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell is read by the type of its cached result, so no formula is evaluated
        // here.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // stripTrailingZeros drops a zero fraction, e.g. 2.0 becomes 2.
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING:
                return cell.getStringCellValue().trim();
            case BLANK:
                return null;
            default:
                // Remaining cell types fall back to DataFormatter's text.
                return new DataFormatter().formatCellValue(cell).trim();
        }
    }
}
