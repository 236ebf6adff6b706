/*
 * Reads the sample Excel file attached to an import scheme, to offer choices while the scheme is
 * edited: the sheet names and the column titles of a chosen sheet. The constructor keeps the url
 * of the first attached file. Both list methods open the workbook from the temporary file cache
 * through open and close it again. EPDMExcelImportService also uses the static titles and open
 * methods, so titles decides how a title row is read both when a scheme is set up and when data is
 * imported.
 */
package kd.epm.epdm.business.importscheme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

/**
 * 导入方案的样例附件（Excel）：其中的工作表，及工作表标题行（起始行、起始列起）的列名
 */
public class EPDMImportSchemeAttService {

    private final String url;

    /** 取附件字段中的第一个文件 */
    public EPDMImportSchemeAttService(DynamicObjectCollection attachment) {
        // With no attachment, url stays null and both list methods return empty lists.
        DynamicObject file = attachment == null || attachment.isEmpty() ? null : attachment.get(0).getDynamicObject("fbasedataid");
        this.url = file == null ? null : file.getString("url");
    }

    public List<ComboItem> analyzeSheetComboItems() {
        if (url == null) {
            return new ArrayList<>();
        }
        List<ComboItem> items = new ArrayList<>();
        try (Workbook workbook = open(url)) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                String name = workbook.getSheetName(i);
                // Each sheet name serves as both caption and value, in workbook order.
                items.add(new ComboItem(new LocaleString(name), name));
            }
        } catch (IOException e) {
            throw unreadable(e);
        }
        return items;
    }

    public List<ComboItem> analyzeColNameComboItems(String sheetName, String startCol, int startRow) {
        // A start column that fails EPDMImportSchemeHelper.startColCheck yields no choices rather
        // than an error, as does a missing sheet name.
        if (url == null || sheetName == null || sheetName.isEmpty() || !EPDMImportSchemeHelper.startColCheck(startCol)) {
            return new ArrayList<>();
        }
        try (Workbook workbook = open(url)) {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                return new ArrayList<>();
            }
            List<ComboItem> items = new ArrayList<>();
            for (String title : titles(sheet, startCol, startRow).keySet()) {
                items.add(new ComboItem(new LocaleString(title), title));
            }
            return items;
        } catch (IOException e) {
            throw unreadable(e);
        }
    }

    /** 标题行（第 startRow 行，1 起）从起始列起的列名及其列序号 */
    public static Map<String, Integer> titles(Sheet sheet, String startCol, int startRow) {
        // startRow is 1-based while POI rows are 0-based; values below 1 read the first row.
        Row row = sheet.getRow(Math.max(startRow, 1) - 1);
        if (row == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> titles = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        // getLastCellNum is one past the last cell, so the loop ends on the last cell; startCol B
        // starts at index 1.
        for (int c = EPDMImportSchemeHelper.colIndex(startCol); c < row.getLastCellNum(); c++) {
            Cell cell = row.getCell(c);
            // DataFormatter returns the text Excel displays, so numeric titles match as shown.
            String title = cell == null ? "" : formatter.formatCellValue(cell).trim();
            if (!title.isEmpty()) {
                // putIfAbsent keeps the leftmost column for a repeated title; blank cells are
                // skipped.
                titles.putIfAbsent(title, c);
            }
        }
        return titles;
    }

    public static Workbook open(String url) throws IOException {
        // url is a key of the temporary file cache, and the stream is closed once the workbook is
        // built.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return WorkbookFactory.create(in);
        }
    }

    private static KDBizException unreadable(Exception e) {
        return new KDBizException(String.format(ResManager.loadKDString("附件不是可读取的Excel文件：%s", "EPDMImportSchemeAttService_1", "epm-epbs-business"), e.getMessage()));
    }
}
