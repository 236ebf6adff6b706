// Stand-in for the Kingdee Cosmic platform: reads the first sheet of an .xlsx file row by row (every row from the first,
// an empty one as no cells) and hands each to the handler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<Integer, String> data = new LinkedHashMap<>();
                if (row != null) {
                    for (Cell cell : row) {
                        String text = handler.isReadOriginalNum() && cell.getCellType() == CellType.NUMERIC
                                ? String.valueOf(cell.getNumericCellValue()).replaceAll("\\.0$", "") : formatter.formatCellValue(cell);
                        if (!text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(r, data));
            }
        }
    }
}
