/*
 * Provides small Excel helpers: per-sheet settings kept by sheet index, sending a workbook or URL
 * to the browser, a red-font error style, find-or-create cell access, and closing streams while
 * ignoring errors.
 */
package kd.epm.epbs.common.excelimport;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * Excel 工具：下载、错误样式、取单元格、关闭流
 */
public class POIUtils {

    /** 工作表的读写设置 */
    public static class POIConfig {

        private final Map<Integer, SheetConfig> sheetConfigs = new HashMap<>();

        public SheetConfig getSheetConfig(int sheetIndex) {
            // Creates the settings for a sheet on the first request and returns the same instance
            // afterwards, so changes made through it persist.
            return sheetConfigs.computeIfAbsent(sheetIndex, i -> new SheetConfig());
        }
    }

    /** 一个工作表的设置：数据从哪一列开始 */
    public static class SheetConfig {
        /**
         * Holds the column where data starts; it is 0 until a caller sets it.
         */
        public int COPY_ColBeginIndex;
    }

    /** 浏览器下载该地址的文件 */
    public static void downloadFile(IFormView view, String url) {
        view.download(url);
    }

    /** 浏览器下载工作簿 */
    public static void downloadFile(IFormView view, Workbook workbook) {
        // Names the file after the first sheet, or "data" if the workbook has no sheets;
        // saveFileAsUrl adds ".xlsx". An empty ImportEntity is enough because saving does not read
        // it.
        String name = workbook.getNumberOfSheets() > 0 ? workbook.getSheetName(0) : "data";
        downloadFile(view, FileImportUtils.getInstance(new ImportEntity()).saveFileAsUrl(workbook, name));
    }

    /** 错误信息的样式：红字 */
    public static CellStyle getErrorStyle(Workbook workbook) {
        // Each call adds a new style and font to the workbook, so it is best made once per
        // workbook and reused across error cells.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    /** 单元格，不存在时新建 */
    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    public static void safeClose(List<? extends Closeable> closeables) {
        // A null list closes nothing. An IOException from one stream is ignored so the remaining
        // streams still get closed.
        for (Closeable closeable : closeables == null ? new ArrayList<Closeable>() : closeables) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // 已读完的流，关闭失败无影响
            }
        }
    }
}
