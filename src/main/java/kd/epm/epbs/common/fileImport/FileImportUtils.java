/*
 * Builds import template workbooks and stores workbooks as downloadable temporary .xlsx files. A
 * template sheet puts the title in row 0, notes in row 1, column headers in row 2 and drop-down
 * validations from row 3 down. Every column is shifted right by colBegin, so an error file can
 * keep column 0 for messages. The ImportEntity is read only when building a sheet.
 */
package kd.epm.epbs.common.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * 导入模板的 Excel：第1行标题，第2行说明，第3行列标题，第4行起为数据
 */
public class FileImportUtils {

    private static final int TITLE_ROW = 0;

    private static final int NOTES_ROW = 1;

    private static final int HEADER_ROW = 2;

    /**
     * Marks the last row index covered by the drop-down validation; data rows past it get no
     * drop-down.
     */
    private static final int MAX_ROWS = 5000;

    private final ImportEntity importEntity;

    private FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

    public static FileImportUtils getInstance(ImportEntity importEntity) {
        return new FileImportUtils(importEntity);
    }

    /** 导入模板：标题、说明、列标题与下拉列 */
    public Workbook createImportTemplate() {
        Workbook workbook = new XSSFWorkbook();
        // A colBegin of 0 puts the first header in column A.
        createImportSheetIndex(workbook, 0);
        return workbook;
    }

    /**
     * 建立模板的工作表：数据从第 colBegin 列起（错误文件的第1列放错误信息）
     */
    public void createImportSheetIndex(Workbook workbook, int colBegin) {
        // POI rejects a second sheet with the same name, so calling this twice on one workbook
        // with the same title fails.
        Sheet sheet = workbook.createSheet(importEntity.getSheetTitle() == null ? "Sheet1" : importEntity.getSheetTitle());
        // A null title or null notes are written as an empty string.
        setCellStringValue(getCell(getRow(sheet, TITLE_ROW), colBegin), importEntity.getSheetTitle());
        setCellStringValue(getCell(getRow(sheet, NOTES_ROW), colBegin), importEntity.getSheetNotes());
        Row headerRow = getRow(sheet, HEADER_ROW);
        for (Map.Entry<String, Header> entry : importEntity.getSheetHeaderMap().entrySet()) {
            // Keys are column numbers given as strings. For example, key "2" with colBegin 1 lands
            // in column index 3 (D), and a non-numeric key throws NumberFormatException.
            setCellStringValue(getCell(headerRow, Integer.parseInt(entry.getKey()) + colBegin), entry.getValue().getHeader());
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (Map.Entry<Integer, String[]> combo : importEntity.getComboBoxList().entrySet()) {
            int col = combo.getKey() + colBegin;
            // Covers rows 3 through 5000 (Excel rows 4 to 5001) in that single column, so key 0
            // with colBegin 1 is column B.
            DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(combo.getValue()),
                    new CellRangeAddressList(HEADER_ROW + 1, MAX_ROWS, col, col));
            sheet.addValidationData(validation);
        }
    }

    /** 存为临时文件，返回下载地址 */
    public String saveFileAsUrl(Workbook workbook, String name) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // Appends ".xlsx" to the name and passes 5000 as the cache lifetime.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public Row getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    public Cell getCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    public void setCellStringValue(Cell cell, String value) {
        // Writes null as an empty string, so the cell becomes a string cell instead of staying
        // blank.
        cell.setCellValue(value == null ? "" : value);
    }
}
