/*
 * Exercises the resource import form for dimensions. An export file is built, uploaded, parsed
 * into main and referenced resource rows, compared with local data in the diff form, and finally
 * imported. The JSON helpers build a dimension as the main resource and its dimension type as a
 * reference ($isref true), both sharing type id 910002. stored reads a saved row back by number.
 * Import depends on a prior parse, and the last test checks the tips shown when upload or parse is
 * skipped.
 */
package kd.epm.epbs.formplugin.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.formplugin.HostTestSupport;

class ResourceImportJobsTest extends HostTestSupport {

    /** An export file as the export writes it: a JSON array of resources, zipped and Base64-encoded. */
    private static String exportFile(String json) throws IOException {
        Path file = Files.createTempFile("resources", ".txt");
        Files.write(file, GZIPUtils.zipAndBase64(json).getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    private static String dimension(String number, String typeNumber) {
        // The embedded dtypeid carries the same id and number as the object from dimensionType, so
        // the file's dimension refers to the type shipped beside it.
        return "{\"$entityname\": \"epbs_dimension\", \"$isref\": false, \"id\": 910001, \"number\": \"" + number + "\","
                + " \"name\": {\"zh_CN\": \"导入维度\"}, \"shortnumber\": \"DI\","
                + " \"dtypeid\": {\"id\": 910002, \"number\": \"" + typeNumber + "\", \"name\": {\"zh_CN\": \"导入类型\"}}}";
    }

    private static String dimensionType(String number, String name) {
        // The modifytime given here comes back after parsing as ref_res_time on the reference row.
        return "{\"$entityname\": \"epbs_dimtype\", \"$isref\": true, \"id\": 910002, \"number\": \"" + number + "\","
                + " \"name\": {\"zh_CN\": \"" + name + "\"}, \"modifytime\": \"2026-01-02 03:04:05\"}";
    }

    private DynamicObject stored(String entity, String number) {
        // Reads one row by number; the tests compare its id, its name and its dtypeid, taken as a
        // long.
        return QueryServiceHelper.queryOne(entity, "id,name,dtypeid", new QFilter("number", "=", number).toArray());
    }

    @Test
    void parseCompareAndImport() throws IOException {
        // A local dimension with the same number exists, so parsing reports its pk as the local
        // match and the import changes this row instead of adding one.
        long localId = newId(host.run("data epbs_dimension {\"number\": \"DIM_IMP\", \"name\": \"本地维度\", \"shortnumber\": \"DI\"}"));
        String file = exportFile("[" + dimension("DIM_IMP", "DT_IMP") + ", " + dimensionType("DT_IMP", "导入类型") + "]");
        assertSaw(host.run("open epbs_resourceimport entityName=epbs_dimension"), "opened: epbs_resourceimport");
        host.run("upload attachmentpanel " + file);
        host.run("op parse");
        List<String> parsed = host.run("show");
        assertSaw(parsed, "main_res_number=DIM_IMP");
        assertSaw(parsed, "main_local_res_pk=" + localId);
        assertSaw(parsed, "ref_res_number=DT_IMP");
        assertSaw(parsed, "ref_res_time=2026-01-02 03:04:05");
        assertSaw(parsed, "ref_importing_operation=UPDATE");

        // The diff form opens with styled rows, and its entries show the imported name against the
        // local name.
        List<String> diff = host.run("op main_res_diff");
        assertSaw(diff, "opened: epbs_diff_comp");
        assertSaw(diff, "setRowStyle entryentity");
        List<String> rows = host.run("show");
        assertSaw(rows, "newvalue=导入维度 field=name oldvalue=本地维度");
        // Closing the diff returns to the import form, which then runs the import.
        host.run("close");

        List<String> imported = host.run("op btn_import");
        assertSaw(imported, "success: 导入完成");
        List<String> states = host.run("show");
        assertSaw(states, "main_state=SUCCESS");
        assertSaw(states, "ref_state=SUCCESS");
        // The first main row's state cell gets a colour style after a successful import.
        assertSaw(states, "main_resources {cellStyle=[0:main_state:#1BA854]}");
        DynamicObject dimension = stored("epbs_dimension", "DIM_IMP");
        // The id is unchanged, which proves an update in place; the name now comes from the file.
        assertEquals(localId, dimension.getLong("id"));
        assertEquals("导入维度", dimension.getString("name"));
        // The imported dimension points at the id of the stored type, not at the id written in the
        // file.
        assertEquals(stored("epbs_dimtype", "DT_IMP").getLong("id"), dimension.getLong("dtypeid"));
    }

    @Test
    void aLocalReferenceIsKeptAndTheDimensionPointsAtIt() throws IOException {
        // A local type with the same number exists, so the import marks the reference OMITTED,
        // keeps the local name, and links the dimension to the local id.
        long typeId = newId(host.run("data epbs_dimtype {\"number\": \"DT_KEEP\", \"name\": \"本地类型\"}"));
        String file = exportFile("[" + dimension("DIM_KEEP", "DT_KEEP") + ", " + dimensionType("DT_KEEP", "导入类型") + "]");
        host.run("open epbs_resourceimport entityName=epbs_dimension");
        host.run("upload attachmentpanel " + file);
        host.run("op parse");
        host.run("op btn_import");
        assertSaw(host.run("show"), "ref_state=OMITTED");
        assertEquals("本地类型", stored("epbs_dimtype", "DT_KEEP").getString("name"));
        assertEquals(typeId, stored("epbs_dimension", "DIM_KEEP").getLong("dtypeid"));
    }

    @Test
    void aFileOfAnotherEntityIsRefused() throws IOException {
        // The file holds only a dimension type turned into a main resource, while the form expects
        // dimensions, so parsing refuses it and nothing is stored.
        String file = exportFile("[" + dimensionType("DT_WRONG", "类型").replace("\"$isref\": true", "\"$isref\": false") + "]");
        host.run("open epbs_resourceimport entityName=epbs_dimension");
        host.run("upload attachmentpanel " + file);
        assertSaw(host.run("op parse"), "导入资源不正确");
        assertFalse(QueryServiceHelper.exists("epbs_dimtype", new QFilter("number", "=", "DT_WRONG").toArray()));
    }

    @Test
    void importNeedsAParsedFile() {
        host.run("open epbs_resourceimport entityName=epbs_dimension");
        // Parsing without an upload and importing without a parse are each stopped with a tip.
        assertSaw(host.run("op parse"), "tip: 请上传导入文件。");
        assertSaw(host.run("op btn_import"), "tip: 请先解析后再导入。");
    }
}
