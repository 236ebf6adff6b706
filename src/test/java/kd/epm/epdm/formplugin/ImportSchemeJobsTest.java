/*
 * Tests run the import-scheme editor (epdm_importscheme), the import start form and the import log
 * against a table in the host's database. Each test instance recreates T_BCM_MDDATA with the
 * single row A01/202401/CF01/10, and registers the model MODEL, whose details_tag lists the
 * table's five fields. excel writes a workbook whose header lands on row 2. newScheme maps HEADER
 * onto the scheme entries and saves the scheme, and importFile feeds a file through the start
 * form. The tests show import type "1" adding every row, "2" only overriding rows matched by
 * candidate keys, and "3" overriding matches while adding the rest.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.epm.epbs.formplugin.HostTestSupport;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

class ImportSchemeJobsTest extends HostTestSupport {

    private static final long MODEL = DataModelPresetEnum.T_BCM_MDDATA.getId();

    ImportSchemeJobsTest() {
        // The table is emptied on each construction, so every test starts from the one A01 row
        // with amount 10.
        Database.execute("CREATE TABLE IF NOT EXISTS T_BCM_MDDATA (fid BIGINT PRIMARY KEY, forg VARCHAR(50), fperiod VARCHAR(20), fitem VARCHAR(50), famount DECIMAL(19,4))");
        Database.execute("DELETE FROM T_BCM_MDDATA");
        Database.execute("INSERT INTO T_BCM_MDDATA VALUES (1, 'A01', '202401', 'CF01', 10)");
        host.run("data isc_res_type {\"id\": \"DataTable\", \"number\": \"DataTable\", \"name\": \"数据表\"}");
        // details_tag is a JSON string inside the data command's JSON, which is why the quotes are
        // escaped twice. Here fid, forg and fperiod are required while fitem and famount are not.
        host.run("data epdm_dm {\"id\": " + MODEL + ", \"number\": \"T_BCM_MDDATA\", \"name\": \"合并数据\", \"type\": \"DataTable\", \"details_tag\": \"{\\\"table\\\": \\\"T_BCM_MDDATA\\\", \\\"fields\\\": ["
                + field("fid", "ID", "long", 1) + ", " + field("forg", "组织", "varchar", 1) + ", " + field("fperiod", "期间", "varchar", 1) + ", "
                + field("fitem", "项目", "varchar", 0) + ", " + field("famount", "金额", "decimal", 0) + "]}\"}");
        host.run("data epdm_importcategory {\"id\": 600, \"number\": \"root\", \"name\": \"全部\"}");
        // The rule's prefix and serial length make the first scheme number IS-001.
        host.run("data bos_coderule {\"id\": 601, \"number\": \"CR_IS\", \"bizobject\": \"epdm_importscheme\", \"prefix\": \"IS-\", \"seriallength\": 3, \"maxserial\": 0, \"enable\": true}");
    }

    private static String field(String name, String label, String type, int required) {
        // One field object, with escaped quotes so it fits inside details_tag. is_required stays a
        // string, "1" or "0".
        return String.format("{\\\"field\\\": \\\"%s\\\", \\\"label\\\": \\\"%s\\\", \\\"data_type\\\": \\\"%s\\\", \\\"is_required\\\": \\\"%d\\\"}", name, label, type, required);
    }

    /** An Excel file: a notes sheet, and the data sheet with a title row and the header on row 2. */
    private static Path excel(Object[]... rows) throws Exception {
        Path file = Files.createTempFile("mddata", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            // The notes sheet comes first, so the scheme has to be pointed at sheet "数据".
            book.createSheet("说明").createRow(0).createCell(0).setCellValue("合并数据引入");
            Sheet sheet = book.createSheet("数据");
            CellStyle dateStyle = book.createCellStyle();
            dateStyle.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
            // The title occupies row 1, and each array in `rows` goes one row lower. The header
            // (the first array) therefore sits on Excel row 2 and data starts on row 3. In the
            // override test, A03 and A04 land on rows 5 and 6, the row numbers the log reports.
            sheet.createRow(0).createCell(0).setCellValue("合并数据");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] instanceof Number) {
                        // Numbers are stored as doubles, so 200 is written as 200.0.
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else if (rows[r][c] instanceof Date) {
                        Cell cell = row.createCell(c);
                        cell.setCellValue((Date) rows[r][c]);
                        // Date cells get a yyyy-mm-dd format so that they read as dates.
                        cell.setCellStyle(dateStyle);
                    } else {
                        // Any value that is neither a Number nor a Date must be a String, or the
                        // cast fails.
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            book.write(out);
        }
        return file;
    }

    /**
     * The labels are matched by index to the model's entries forg, fperiod, fitem and famount.
     */
    private static final Object[] HEADER = {"组织", "期间", "项目", "金额"};

    /** A new scheme of the model on the file's data sheet; the keys are the rows marked as candidate keys. */
    private void newScheme(String name, Path file, int... keys) {
        host.run("open epdm_importscheme");
        host.run("set name " + name);
        host.run("set datamodel " + MODEL);
        host.run("upload attachment " + file);
        host.run("set sheet 数据");
        host.run("set startrow 2");
        for (int i = 0; i < HEADER.length; i++) {
            host.run("set entryentity.colname " + i + " " + HEADER[i]);
        }
        for (int key : keys) {
            // Keys are entry indexes: 0, 1 and 2 make org, period and item the candidate keys.
            host.run("set entryentity.iscandidatekey " + key + " true");
        }
        host.run("op save");
    }

    private List<String> importFile(String scheme, String type, Path file) {
        host.run("open epdm_importstart datamodel=" + MODEL + "L");
        // The scheme is found by name, so scheme names must differ between the schemes of one
        // test.
        host.run("set importscheme " + QueryServiceHelper.queryOne("epdm_importscheme", "id", new QFilter("name", "=", scheme).toArray()).getLong("id"));
        host.run("set importtype " + type);
        host.run("upload btnupload " + file);
        return host.run("click btnok");
    }

    private static BigDecimal amount(String org) {
        // Returns the first matching row's amount, or null when the org has no row.
        return DB.query(DBRoute.of("epm"), "SELECT famount FROM T_BCM_MDDATA WHERE forg = ?", new Object[]{org}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
    }

    @Test
    void schemeTakesItsNumberFromTheCodeRuleItsFieldsFromTheModelAndItsColumnsFromTheExcelFile() throws Exception {
        Path file = excel(HEADER);
        assertSaw(host.run("open epdm_importscheme"), "opened: epdm_importscheme");
        List<String> shown = host.run("show");
        assertSaw(shown, "number = IS-001");
        assertSaw(shown, "btn_enable disabled");
        host.run("set name 合并数据导入");
        host.run("set datamodel " + MODEL);
        shown = host.run("show");
        // the model's id is filled by the import itself
        assertSaw(shown, "entryentity[0]: fieldname=forg colname= isrequired=true iscandidatekey=false content=组织");
        assertSaw(shown, "entryentity[3]: fieldname=famount colname= isrequired=false");
        // fid is left out of the scheme's entries even though the model marks it required.
        assertFalse(shown.stream().anyMatch(l -> l.contains("fieldname=fid")), shown::toString);

        host.run("upload attachment " + file);
        assertSaw(host.run("show"), "sheet {items=[说明, 数据]}");
        host.run("set sheet 数据");
        // Before startrow is set, the column choices come from the title row. After startrow 2
        // they come from the header.
        assertSaw(host.run("show"), "colname {items=[合并数据]}");
        host.run("set startrow 2");
        assertSaw(host.run("show"), "colname {items=[组织, 期间, 项目, 金额]}");
        host.run("set entryentity.colname 0 组织");
        // Enabling needs a saved scheme.
        assertSaw(host.run("item tbmain btn_enable"), "tip: 请先执行保存操作。");
        host.run("op save");
        DynamicObject saved = QueryServiceHelper.queryOne("epdm_importscheme", "number,category.number category,billstatus", new QFilter("name", "=", "合并数据导入").toArray());
        assertEquals("IS-001", saved.getString("number"));
        assertEquals("root", saved.getString("category"));
        assertEquals("A", saved.getString("billstatus"));

        assertSaw(host.run("item tbmain btn_enable"), "success: 启用成功。");
        assertSaw(host.run("show"), "btn_disable enabled");
        assertSaw(host.run("item tbmain btn_disable"), "success: 禁用成功。");
        // Disabling moves billstatus from A to C.
        assertEquals("C", QueryServiceHelper.queryOne("epdm_importscheme", "billstatus", new QFilter("name", "=", "合并数据导入").toArray()).getString("billstatus"));

        host.run("item tbmain btn_enable");
        // The scheme is enabled again before it is copied. The copy carries the "_copy" and "_复制"
        // suffixes and the column mapping, and saves with status A.
        assertSaw(host.run("item tbmain btn_copy"), "opened: epdm_importscheme {iscopy=true}");
        shown = host.run("show");
        assertSaw(shown, "number = IS-001_copy");
        assertSaw(shown, "name = 合并数据导入_复制");
        assertSaw(shown, "entryentity[0]: fieldname=forg colname=组织");
        host.run("op save");
        assertEquals("A", QueryServiceHelper.queryOne("epdm_importscheme", "billstatus", new QFilter("name", "=", "合并数据导入_复制").toArray()).getString("billstatus"));
    }

    @Test
    void saveRefusesTooLongNumbersAndNamesAndAWrongStartColumnIsTold() throws Exception {
        host.run("open epdm_importscheme");
        // 51 characters is one past the limit of 50, and the same limit applies to the name.
        host.run("set number " + "N".repeat(51));
        assertSaw(host.run("op save"), "error: 方案编码长度超过50个字符，请修改。");
        host.run("set number IS-LONG");
        host.run("set name " + "名".repeat(51));
        assertSaw(host.run("op save"), "error: 方案名称长度不能超过50个字符，请修改。");
        assertFalse(QueryServiceHelper.exists("epdm_importscheme", new QFilter("number", "=", "IS-LONG").toArray()));

        host.run("upload attachment " + excel(HEADER));
        // A start column that is not a column name is refused. Lowercase "c" is accepted and
        // starts at column C, leaving 项目 and 金额.
        assertSaw(host.run("set startcol 1A"), "tip: 起始列名不符合要求。");
        host.run("set sheet 数据");
        host.run("set startrow 2");
        host.run("set startcol c");
        assertSaw(host.run("show"), "colname {items=[项目, 金额]}");
    }

    @Test
    void importOverridesMatchedRowsAddsTheOthersAndLogsTheFailedRows() throws Exception {
        // With keys org, period and item, A01 overrides the seeded amount 10 and A02 is added. A03
        // fails on its empty required period and A04 on "abc" as a decimal, giving 2 successes, 2
        // failures and 2 table rows.
        Path file = excel(HEADER, new Object[]{"A01", "202401", "CF01", 150.5}, new Object[]{"A02", "202401", "CF02", 200},
                new Object[]{"A03", "", "CF03", 1}, new Object[]{"A04", "202401", "CF04", "abc"});
        newScheme("合并数据覆盖", file, 0, 1, 2);
        host.run("item tbmain btn_enable");
        List<String> importing = importFile("合并数据覆盖", "3", file);
        assertSaw(importing, "opened: epdm_importing {");
        assertSaw(importing, "success {text=2}");
        assertSaw(importing, "failed {text=2}");
        assertSaw(host.run("show"), "failpanel visible");
        assertEquals(0, new BigDecimal("150.5").compareTo(amount("A01")));
        assertEquals(0, new BigDecimal("200").compareTo(amount("A02")));
        assertEquals(null, amount("A03"));
        assertEquals(2, (int) DB.query(DBRoute.of("epm"), "SELECT COUNT(1) FROM T_BCM_MDDATA", null, rs -> rs.next() ? rs.getInt(1) : 0));

        assertSaw(host.run("click btnresult"), "opened: epdm_importlog");
        List<String> log = host.run("show");
        assertSaw(log, "status = C");
        assertSaw(log, "total = 4");
        assertSaw(log, "rownum=5 message=期间不能为空。");
        assertSaw(log, "rownum=6 message=金额的值abc不是decimal类型。");
    }

    @Test
    void fieldsOfRawDatabaseTypesTakeDateCellsAndAreCheckedByTheirKind() throws Exception {
        // A second model whose field types are written as raw database types.
        long model = 1800000000000002001L;
        Database.execute("CREATE TABLE IF NOT EXISTS T_EPM_RATE (fcurrency VARCHAR(20), fdate DATE, frate NUMERIC(19,6))");
        Database.execute("DELETE FROM T_EPM_RATE");
        host.run("data epdm_dm {\"id\": " + model + ", \"number\": \"T_EPM_RATE\", \"name\": \"汇率\", \"type\": \"DataTable\", \"details_tag\": \"{\\\"table\\\": \\\"T_EPM_RATE\\\", \\\"fields\\\": ["
                + field("fcurrency", "币种", "varchar(20)", 1) + ", " + field("fdate", "日期", "date", 1) + ", " + field("frate", "汇率", "numeric(19,6)", 0) + "]}\"}");
        // The EUR row on Excel row 4 fails because "x" is not numeric(19,6), while the USD date
        // cell is stored as the date 2024-01-31.
        Path file = excel(new Object[]{"币种", "日期", "汇率"}, new Object[]{"USD", java.sql.Date.valueOf("2024-01-31"), 7.1},
                new Object[]{"EUR", java.sql.Date.valueOf("2024-01-31"), "x"});
        host.run("open epdm_importscheme");
        host.run("set name 汇率导入");
        host.run("set datamodel " + model);
        host.run("upload attachment " + file);
        host.run("set sheet 数据");
        host.run("set startrow 2");
        host.run("set entryentity.colname 0 币种");
        host.run("set entryentity.colname 1 日期");
        host.run("set entryentity.colname 2 汇率");
        host.run("op save");
        host.run("item tbmain btn_enable");
        host.run("open epdm_importstart datamodel=" + model + "L");
        host.run("set importscheme " + QueryServiceHelper.queryOne("epdm_importscheme", "id", new QFilter("name", "=", "汇率导入").toArray()).getLong("id"));
        host.run("set importtype 1");
        host.run("upload btnupload " + file);
        List<String> importing = host.run("click btnok");
        assertSaw(importing, "success {text=1}");
        assertSaw(importing, "failed {text=1}");
        assertEquals(java.sql.Date.valueOf("2024-01-31"), DB.query(DBRoute.of("epm"), "SELECT fdate FROM T_EPM_RATE WHERE fcurrency = 'USD'", null,
                rs -> rs.next() ? rs.getDate(1) : null));
        assertSaw(host.run("click btnresult"), "opened: epdm_importlog");
        assertSaw(host.run("show"), "rownum=4 message=汇率的值x不是numeric(19,6)类型。");
    }

    @Test
    void overrideNeedsKeysAndAMatchWhileNewAddsEveryRow() throws Exception {
        Path file = excel(HEADER, new Object[]{"A01", "202401", "CF01", 7}, new Object[]{"A09", "202401", "CF09", 9});
        newScheme("合并数据无键", file);
        // Type "2" is refused for a scheme without candidate keys.
        assertSaw(importFile("合并数据无键", "2", file), "error: 导入方案没有设置唯一值字段，不能覆盖引入。");

        // Keyed on org alone, A01 takes 7 and A09 is neither matched nor added, and is logged at
        // its Excel row 4.
        newScheme("合并数据按组织", file, 0);
        importFile("合并数据按组织", "2", file);
        assertEquals(0, new BigDecimal("7").compareTo(amount("A01")));
        assertEquals(null, amount("A09"));
        assertSaw(host.run("click btnresult"), "opened: epdm_importlog");
        assertSaw(host.run("show"), "rownum=4 message=按唯一值字段没有匹配到数据。");

        // Type "1" adds both rows, which leaves two A01 rows in the table.
        List<String> added = importFile("合并数据按组织", "1", file);
        assertSaw(added, "successall {text=2}");
        assertEquals(2, (int) DB.query(DBRoute.of("epm"), "SELECT COUNT(1) FROM T_BCM_MDDATA WHERE forg = 'A01'", null, rs -> rs.next() ? rs.getInt(1) : 0));
        // With two A01 rows now present, the type "3" import reports one failed row.
        List<String> ambiguous = importFile("合并数据按组织", "3", file);
        assertSaw(ambiguous, "failed {text=1}");
    }

    @Test
    void openingASchemeBringsInTheFieldsItsModelGainedUnlessTheSchemeIsEnabled() {
        // The scheme is seeded with billstatus B and a single forg entry.
        host.run("data epdm_importscheme {\"id\": 611, \"number\": \"IS-SYNC\", \"name\": \"同步\", \"datamodel\": " + MODEL + ", \"billstatus\": \"B\", "
                + "\"entryentity\": [{\"fieldname\": \"forg\", \"content\": \"组织\", \"colname\": \"组织\"}]}");
        host.run("open epdm_importscheme status=edit pkId=611");
        List<String> shown = host.run("show");
        // While the status is B, opening adds none of the model's other fields, and enabling stays
        // disabled.
        assertFalse(shown.stream().anyMatch(l -> l.contains("fieldname=fperiod")), shown::toString);
        assertSaw(shown, "btn_enable disabled");
        // After disabling, the model's other fields appear after the existing forg entry, which
        // brings famount to index 3.
        host.run("item tbmain btn_disable");
        shown = host.run("show");
        assertSaw(shown, "entryentity[0]: fieldname=forg colname=组织");
        assertSaw(shown, "entryentity[1]: fieldname=fperiod colname= isrequired=true");
        assertSaw(shown, "entryentity[3]: fieldname=famount");
    }
}
