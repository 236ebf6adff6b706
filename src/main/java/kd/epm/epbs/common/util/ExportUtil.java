/*
 * Writes records to a single-sheet xlsx in memory and stores it in the platform temp-file cache,
 * returning the download URL. Columns are the entity's metadata properties, without id, in
 * metadata order. The header row holds property names, and each later row holds values converted
 * by text().
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 把业务对象的数据引出为 Excel，存为临时文件，返回下载地址
 */
public class ExportUtil {

    /** 临时文件保留时间（秒） */
    private static final int TIMEOUT = 3600;

    /**
     * @param rows         引出的数据
     * @param appId        引出数据所属的应用
     * @param entityNumber 业务对象：列为它的字段
     * @param title        文件名与页签名
     * @return 下载地址
     */
    public static String export(DynamicObject[] rows, String appId, String entityNumber, String title) throws IOException {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<String> fields = type.getProperties().stream().map(IDataEntityProperty::getName)
                .filter(f -> !"id".equals(f)).collect(Collectors.toList());
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The title becomes the sheet name unchanged; POI rejects sheet names longer than 31
            // characters or containing characters such as / or :.
            Sheet sheet = workbook.createSheet(title);
            Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            // Record r goes to sheet row r + 1 because row 0 holds the header; every cell is a
            // string, so numbers and dates are not typed in Excel.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    row.createCell(c).setCellValue(text(rows[r].get(fields.get(c))));
                }
            }
            // The workbook is fully written to the buffer before the bytes are wrapped for upload;
            // try-with-resources then closes both.
            workbook.write(out);
            // The file is named title plus .xlsx and kept for TIMEOUT seconds, one hour.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(title + ".xlsx", new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        // A reference shows its name when the referenced object has a name property, otherwise its
        // primary key; dates use yyyy-MM-dd HH:mm:ss.
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? String.valueOf(ref.get("name")) : String.valueOf(ref.getPkValue());
        }
        if (value instanceof Date) {
            return DateTimeUtils.format((Date) value);
        }
        return value.toString();
    }
}
