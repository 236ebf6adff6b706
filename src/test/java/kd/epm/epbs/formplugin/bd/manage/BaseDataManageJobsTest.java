/*
 * JUnit tests that drive the basic-data management page and its forms through a text-command host.
 * host.run takes a command and returns the lines it printed, which the tests check with assertSaw.
 * The helpers seed catalogs, database objects and custom objects, and read exported workbooks from
 * the temporary file cache. Each test opens the page itself before acting, and rows it seeds as
 * data must exist before the step that loads them.
 */
package kd.epm.epbs.formplugin.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageTreeHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

/**
 * The basic-data management page (behind the licence check) and its forms.
 */
class BaseDataManageJobsTest extends HostTestSupport {

    /**
     * Id of the catalog numbered "root", set by openManagePage and used by catalog() as the
     * parent.
     */
    private long root;

    private void openManagePage() {
        // Registers epbs_apptype as an entity so database objects can name it as their value
        // source. Tests that seed epbs_apptype rows do so before calling this.
        host.run("data bos_entityobject {\"id\": \"epbs_apptype\", \"number\": \"epbs_apptype\", \"name\": \"应用分类\", \"modeltype\": \"BaseFormModel\"}");
        ManageTreeHelper.addCatalogRoot();
        root = QueryServiceHelper.queryOne("epbs_basedatacatalog", "id", new QFilter("number", "=", "root").toArray()).getLong("id");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_basedatalist");
        host.createView(parameter, null);
    }

    private long catalog(String number) {
        // The catalog is a child of root with a long name of "0." plus the root id, and its
        // display name is the number with 类 appended, which the search test looks for.
        return newId(host.run("data epbs_basedatacatalog {\"number\": \"" + number + "\", \"name\": \"" + number + "类\", \"parent\": " + root
                + ", \"longname\": \"0." + root + "\"}"));
    }

    /** a database object on epbs_apptype showing number and name */
    private long databaseObject(String number, long catalog, String enable) {
        // Columns a0 and a1 of the data grid show number and name, as the browsing test checks.
        // The catalogs test passes "2" for enable so the object can be deleted, since the objects
        // test shows an enabled object cannot be deleted.
        return newId(host.run("data epbs_basedataobject {\"number\": \"" + number + "\", \"name\": \"" + number + "实体\", \"catalog\": " + catalog
                + ", \"type\": \"1\", \"valuesource\": \"epbs_apptype\", \"mtype\": \"1\", \"enable\": \"" + enable + "\", \"entryentity\": ["
                + "{\"znumber\": \"number\", \"zname\": \"编码\", \"sourcenumber\": \"number\"}, {\"znumber\": \"name\", \"zname\": \"名称\", \"sourcenumber\": \"name\"}]}"));
    }

    private static boolean exists(String entity, String number) {
        return QueryServiceHelper.exists(entity, new QFilter("number", "=", number).toArray());
    }

    private static String downloaded(List<String> lines) {
        // The last "download: " line wins, and substring(10) cuts exactly that ten-character
        // prefix, leaving the temporary-file URL. A command that printed no download line fails
        // with orElseThrow.
        return lines.stream().filter(l -> l.startsWith("download: ")).reduce((a, b) -> b).orElseThrow().substring(10);
    }

    private static Sheet sheet(String url) throws Exception {
        // Only the first sheet of the workbook is read.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    /**
     * The app type row BR1 is seeded before the page opens so the object's grid has a row to show.
     * Selecting the catalog lists its objects, and selecting the object loads its rows with
     * headers. Searching the lowercase "brcat类" finds "BRCAT类", so search ignores case, and an
     * unknown text gives a tip.
     */
    @Test
    void treeListsACatalogsObjectsLoadsADataSetsRowsAndSearches() {
        host.run("data epbs_apptype {\"number\": \"BR1\", \"name\": \"浏览应用\"}");
        openManagePage();
        long cat = catalog("BRCAT");
        long obj = databaseObject("BROBJ", cat, "1");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        assertSaw(host.run("show"), "number=BROBJ, name=BROBJ实体");
        host.run("node treeviewap " + obj);
        List<String> shown = host.run("show");
        assertSaw(shown, "a0=BR1 a1=浏览应用");
        assertSaw(shown, "a0 {header=编码}");
        host.run("search searchap brcat类");
        assertSaw(host.run("show"), "* BRCAT类 (" + cat + ")");
        assertSaw(host.run("search searchap 没有这个"), "tip: 搜索的节点不存在。");
    }

    /**
     * The root refuses both edit and delete. A new catalog opens with the selected node as parent,
     * and editing it disables the number. CATA1 is added while CATA is selected, so it sits under
     * CATA. CATA cannot be deleted while an object is under it. Once the object is gone, deleting
     * CATA also removes CATA1.
     */
    @Test
    void catalogsAreAddedAndDeletedButNotTheRootOrOneHoldingObjects() {
        openManagePage();
        host.run("node treeviewap " + root);
        assertSaw(host.run("click btnedit"), "tip: 根节点不能修改。");
        assertSaw(host.run("click btndel"), "tip: 不能删除系统默认的分类。");
        assertSaw(host.run("click btnaddcatalog"), "opened: epbs_basedatacatalog {parent=" + root + "}");
        host.run("set number CATA");
        host.run("set name 甲类");
        assertSaw(host.run("item toolbarap barsave"), "closed: epbs_basedatacatalog returned");
        long cat = QueryServiceHelper.queryOne("epbs_basedatacatalog", "id", new QFilter("number", "=", "CATA").toArray()).getLong("id");
        assertSaw(host.run("show"), "* 甲类 (" + cat + ")");
        assertSaw(host.run("click btnedit"), "opened: epbs_basedatacatalog");
        assertSaw(host.run("show"), "number disabled");
        host.run("close");
        host.run("click btnaddcatalog");
        host.run("set number CATA1");
        host.run("set name 甲一");
        host.run("item toolbarap barsave");
        long obj = databaseObject("CATOBJ", cat, "2");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        host.run("click btndel");
        assertSaw(host.run("confirm yes"), "tip: 当前节点或下级子节点存在基础资料实体，不可删除。");
        host.run("node treeviewap " + obj);
        host.run("click btndel");
        host.run("confirm yes");
        host.run("node treeviewap " + cat);
        host.run("click btndel");
        host.run("confirm yes");
        assertFalse(exists("epbs_basedatacatalog", "CATA") || exists("epbs_basedatacatalog", "CATA1"));
    }

    /**
     * The object form opens with the selected catalog. A field is chosen through the field tree
     * before saving. Enabling and disabling go through the list toolbar on the selected row, and
     * deletion from the tree is refused while the object is enabled and allowed after it is
     * disabled.
     */
    @Test
    void objectsAreAddedEnabledDisabledAndDeletedOnlyWhenDisabled() {
        openManagePage();
        long cat = catalog("OBCAT");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        assertSaw(host.run("item toolbarap baritemaddsub"), "opened: epbs_basedataobject {catalog=" + cat);
        host.run("set type 1");
        host.run("set valuesource epbs_apptype");
        host.run("item advcontoolbarap edit");
        host.run("check fieldtree number");
        host.run("click btnok");
        host.run("set number OBNEW");
        host.run("set name 新实体");
        host.run("item toolbarap barsave");
        assertSaw(host.run("item toolbarap bar_close"), "closed: epbs_basedataobject returned");
        long obj = QueryServiceHelper.queryOne("epbs_basedataobject", "id", new QFilter("number", "=", "OBNEW").toArray()).getLong("id");
        host.run("node treeviewap " + cat);
        host.run("select billlistap OBNEW");
        assertSaw(host.run("item toolbarap btn_enable"), "success: 启用成功。");
        host.run("node treeviewap " + obj);
        assertSaw(host.run("click btndel"), "tip: 实体”新实体”已启用，不可删除。");
        host.run("node treeviewap " + cat);
        host.run("select billlistap OBNEW");
        assertSaw(host.run("item toolbarap btn_disable"), "success: 禁用成功。");
        host.run("node treeviewap " + obj);
        host.run("click btndel");
        host.run("confirm yes");
        assertFalse(exists("epbs_basedataobject", "OBNEW"));
    }

    /**
     * Type 3 hides the value source and assistant type, while type 1 opens the property dialog
     * with the source entity and an empty selection. The preview link then lists the source rows.
     * Both "bad number" and "none" are refused with the same tip. A second save of the now-stored
     * object keeps its number, and a new object reusing that number is refused.
     */
    @Test
    void objectDefinitionShowsTypeControlsPreviewsAndChecksItsSave() {
        host.run("data epbs_apptype {\"number\": \"DF1\", \"name\": \"定义应用\"}");
        openManagePage();
        long cat = catalog("DFCAT");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        host.run("click btnadd");
        host.run("set type 3");
        List<String> custom = host.run("show");
        assertSaw(custom, "valuesource hidden");
        assertSaw(custom, "assistanttype hidden");
        host.run("set type 1");
        host.run("set valuesource epbs_apptype");
        assertSaw(host.run("item advcontoolbarap edit"), "opened: epbs_basedatapropertyref {entityNumber=epbs_apptype, value=[]}");
        host.run("check fieldtree number");
        host.run("check fieldtree name");
        assertSaw(host.run("click btnok"), "returned {RefProps=[number,name]}");
        host.run("click hyperlinkap");
        assertSaw(host.run("show"), "a0=DF1 a1=定义应用");
        host.run("set number bad number");
        host.run("set name 定义");
        assertSaw(host.run("item toolbarap barsave"), "tip: 编码只可包含半角数字");
        host.run("set number none");
        assertSaw(host.run("item toolbarap barsave"), "tip: 编码只可包含半角数字");
        host.run("set number DFOBJ");
        assertSaw(host.run("item toolbarap barsave"), "success: 保存成功。");
        // saved, the new object is edited: saved again, it keeps its number
        host.run("set name 定义二");
        assertSaw(host.run("item toolbarap barsave"), "success: 保存成功。");
        host.run("item toolbarap bar_close");
        host.run("click btnadd");
        host.run("set number DFOBJ");
        host.run("set name 重复");
        host.run("set type 3");
        assertSaw(host.run("item toolbarap barsave"), "tip: ”DFOBJ“编码重复。");
    }

    /**
     * A custom object cannot be saved without custom fields or without a primary key, and the
     * thirty-first field is refused. After a data row is saved under the object, the key field
     * cannot be removed. Deleting row #29 clears the selection, so the next delete asks for one,
     * and the saved object is left with 29 fields.
     */
    @Test
    void customFieldsNeedAKeyAtMostThirtyAndAKeyWithDataCannotBeDeleted() {
        openManagePage();
        long cat = catalog("CFCAT");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        host.run("click btnadd");
        host.run("set type 3");
        host.run("set number CFOBJ");
        host.run("set name 自定义");
        assertSaw(host.run("item toolbarap barsave"), "tip: 自定义字段设置不能为空。");
        for (int i = 0; i < 30; i++) {
            host.run("item cadvcontoolbarap addcustom");
            host.run("set centryentity.cnumber " + i + " f" + i);
            host.run("set centryentity.cname " + i + " 字段" + i);
        }
        assertSaw(host.run("item cadvcontoolbarap addcustom"), "tip: 自定义字段不能大于30,请重新选择。");
        assertSaw(host.run("item toolbarap barsave"), "tip: 自定义字段必须设置主键。");
        host.run("set centryentity.isprimarykey 0 true");
        assertSaw(host.run("item toolbarap barsave"), "success: 保存成功。");
        host.run("item toolbarap bar_close");
        long obj = QueryServiceHelper.queryOne("epbs_basedataobject", "id", new QFilter("number", "=", "CFOBJ").toArray()).getLong("id");
        host.run("item toolbarap baritemaddsub");
        host.run("set entryentity.b0 0 K1");
        host.run("item toolbarap baritemsave");
        host.run("click btnedit");
        host.run("select centryentity #0");
        assertSaw(host.run("item cadvcontoolbarap delcustom"), "tip: 主键不可删除。");
        host.run("select centryentity #29");
        host.run("item cadvcontoolbarap delcustom");
        // the deleted row's selection went with it
        assertSaw(host.run("item cadvcontoolbarap delcustom"), "tip: 请选择要删除的数据。");
        host.run("item toolbarap barsave");
        assertEquals(29, BusinessDataServiceHelper.loadSingle(obj, "epbs_basedataobject").getDynamicObjectCollection("centryentity").size());
    }

    /**
     * The first copy stores CPOBJ_copy as soon as the form opens, before any save. The second copy
     * finds that number taken and, after confirmation, opens a dialog that refuses the taken
     * number. A free number opens the copy form, and closing it unsaved, even after a field was
     * added, leaves no CPOBJ2.
     */
    @Test
    void copyTakesNumberCopyOrTheDialogWhenThatNumberIsTaken() {
        openManagePage();
        long cat = catalog("CPCAT");
        databaseObject("CPOBJ", cat, "1");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        host.run("select billlistap CPOBJ");
        assertSaw(host.run("item toolbarap barcopy"), "opened: epbs_basedataobject {isCopy=true}");
        assertTrue(exists("epbs_basedataobject", "CPOBJ_copy"));
        host.run("item toolbarap barsave");
        host.run("item toolbarap bar_close");
        host.run("select billlistap CPOBJ");
        assertSaw(host.run("item toolbarap barcopy"), "confirm: 您复制生成的变量编码已存在，是否继续？");
        assertSaw(host.run("confirm yes"), "opened: epbs_basedataobject_copy {sourceId=");
        host.run("set number CPOBJ_copy");
        host.run("set name 再复制");
        assertSaw(host.run("click btnok"), "tip: ”CPOBJ_copy“编码重复。");
        host.run("set number CPOBJ2");
        assertSaw(host.run("click btnok"), "opened: epbs_basedataobject {isCopy=true}");
        // a field added to the copy is no save: the copy is still discarded on close
        host.run("item cadvcontoolbarap addcustom");
        host.run("item toolbarap bar_close");
        assertFalse(exists("epbs_basedataobject", "CPOBJ2"));
    }

    /** a custom object with key field "code" (must input) and field "memo", defined through its form */
    private long customObject(String number, long cat) {
        // Grid columns b0 and b1 hold code and memo, following the order of the custom entries, as
        // the data tests set them.
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        host.run("click btnadd");
        host.run("set type 3");
        host.run("item cadvcontoolbarap addcustom");
        host.run("item cadvcontoolbarap addcustom");
        host.run("set centryentity.cnumber 0 code");
        host.run("set centryentity.cname 0 代码");
        host.run("set centryentity.isprimarykey 0 true");
        host.run("set centryentity.cnumber 1 memo");
        host.run("set centryentity.cname 1 说明");
        host.run("set number " + number);
        host.run("set name " + number + "实体");
        host.run("item toolbarap barsave");
        host.run("item toolbarap bar_close");
        return QueryServiceHelper.queryOne("epbs_basedataobject", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /**
     * Two rows are added, and a change of page before saving is refused. A save is refused while a
     * key is empty and again while two keys repeat. Once the keys are unique, both rows are stored
     * in epbs_basedata under the object's id, and deleting the selected second row leaves one.
     */
    @Test
    void customRowsAreSavedWithKeyChecksDeletedAndPagesWaitForTheSave() {
        openManagePage();
        long obj = customObject("CROBJ", catalog("CRCAT"));
        host.run("item toolbarap baritemaddsub");
        host.run("item toolbarap baritemaddsub");
        host.run("set entryentity.b1 0 第一");
        assertSaw(host.run("page entryentity 2"), "tip: 数据发生变化,请先进行保存。");
        assertSaw(host.run("item toolbarap baritemsave"), "tip: 请填写必填项。");
        host.run("set entryentity.b0 0 K1");
        host.run("set entryentity.b0 1 K1");
        assertSaw(host.run("item toolbarap baritemsave"), "tip: 主键字段值\"K1\"不能重复。");
        host.run("set entryentity.b0 1 K2");
        assertSaw(host.run("item toolbarap baritemsave"), "success: 保存成功。");
        QFilter mine = new QFilter("objectid", "=", obj);
        assertEquals(2, QueryServiceHelper.query("epbs_basedata", "id", mine.toArray()).size());
        assertSaw(host.run("show"), "b0=K1 b1=第一");
        host.run("select entryentity #1");
        assertSaw(host.run("item toolbarap baritemdel"), "confirm: 删除选中的1条记录后无法恢复");
        assertSaw(host.run("confirm yes"), "success: 成功删除1条数据。");
        assertEquals(1, QueryServiceHelper.query("epbs_basedata", "id", mine.toArray()).size());
    }

    /**
     * Opening the catalog form directly with parent 0 saves a catalog outside the tree root.
     */
    @Test
    void aCatalogOpenedAtTheTopIsSaved() {
        host.run("open epbs_basedatacatalog parent=0");
        host.run("set number TOPCAT");
        host.run("set name 顶级分类");
        assertSaw(host.run("item toolbarap barsave"), "success: 保存成功。");
        assertTrue(exists("epbs_basedatacatalog", "TOPCAT"));
    }

    /**
     * The export is reused as the import template: row 0 is the header, row 1 holds the saved K1,
     * and K2 is written at row 2. Importing stores K2 and refuses the exported K1 row, reported as
     * row 2, because that key already exists. After the dialog closes the grid shows K2, and the
     * object holds two rows.
     */
    @Test
    void importTakesTheExportedLayoutRefusesARepeatedKeyAndTheGridReloadsWithTheGoodRow() throws Exception {
        openManagePage();
        long obj = customObject("IMOBJ", catalog("IMCAT"));
        host.run("item toolbarap baritemaddsub");
        host.run("set entryentity.b0 0 K1");
        host.run("item toolbarap baritemsave");
        Path file = Files.createTempFile("basedataimport", ".xlsx");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(downloaded(host.run("item toolbarap btn_export")));
             XSSFWorkbook book = new XSSFWorkbook(in); OutputStream out = Files.newOutputStream(file)) {
            Row row = book.getSheetAt(0).createRow(2);
            row.createCell(0).setCellValue("K2");
            row.createCell(1).setCellValue("第二");
            book.write(out);
        }
        assertSaw(host.run("item toolbarap barimport"), "opened: epbs_basedataimport");
        host.run("upload attachmentpanelap " + file);
        assertSaw(host.run("click btnok"), "tip: 成功导入1条数据。未导入：第2行：主键字段值\"K1\"不能重复。");
        host.run("close");
        assertSaw(host.run("show"), "b0=K2 b1=第二");
        assertEquals(2, QueryServiceHelper.query("epbs_basedata", "id", new QFilter("objectid", "=", obj).toArray()).size());
    }

    /**
     * The object list exports EXOBJ with its status in column 3. A data row selected before the
     * filter is dropped with the rows the search replaces. The export then holds only the header
     * and EX2, so the last 0-based row index is 1. A row added while the import dialog is open
     * appears once it closes, showing that the grid reloads.
     */
    @Test
    void gridIsFilteredAndExportedAndImportRefreshesIt() throws Exception {
        host.run("data epbs_apptype {\"number\": \"EX1\", \"name\": \"导出一\"}");
        host.run("data epbs_apptype {\"number\": \"EX2\", \"name\": \"导出二\"}");
        openManagePage();
        long cat = catalog("EXCAT");
        long obj = databaseObject("EXOBJ", cat, "1");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        Sheet objects = sheet(downloaded(host.run("item toolbarap btn_export")));
        assertEquals("EXOBJ", objects.getRow(1).getCell(0).getStringCellValue());
        assertEquals("启用", objects.getRow(1).getCell(3).getStringCellValue());
        host.run("node treeviewap " + obj);
        // a row selected before the search goes with the rows the search replaces
        host.run("select entryentity #1");
        host.run("filter filtergridap number = EX2");
        host.run("click barsearchdata");
        List<String> shown = host.run("show");
        assertSaw(shown, "a0=EX2");
        assertFalse(shown.stream().anyMatch(l -> l.contains("a0=EX1")));
        List<String> export = host.run("item toolbarap btn_export");
        assertSaw(export, "action: progress 100% 导出完成");
        Sheet rows = sheet(downloaded(export));
        assertEquals("编码", rows.getRow(0).getCell(0).getStringCellValue());
        assertEquals("EX2", rows.getRow(1).getCell(0).getStringCellValue());
        assertEquals(1, rows.getLastRowNum());
        host.run("click barreset");
        assertSaw(host.run("item toolbarap barimport"), "opened: epbs_basedataimport");
        host.run("data epbs_apptype {\"number\": \"EX3\", \"name\": \"导入三\"}");
        host.run("close");
        assertSaw(host.run("show"), "a0=EX3");
    }

    /**
     * Two groups each hold one detail row. Type 2 refuses a preview until a group is chosen, and
     * the property dialog then targets the detail entity. After saving, the object lists ASRMB
     * from its own group and not ASKG from the other.
     */
    @Test
    void anAssistantDataObjectIsPreviewedSavedAndListsItsGroupsRows() {
        host.run("data bos_assistantdatagroup {\"id\": \"ASGRP\", \"number\": \"ASCUR\", \"name\": \"币种类\"}");
        host.run("data bos_assistantdatagroup {\"id\": \"ASOTHER\", \"number\": \"ASUNIT\", \"name\": \"单位类\"}");
        host.run("data bos_assistantdata_detail {\"number\": \"ASRMB\", \"name\": \"人民币\", \"group\": \"ASGRP\"}");
        host.run("data bos_assistantdata_detail {\"number\": \"ASKG\", \"name\": \"千克\", \"group\": \"ASOTHER\"}");
        openManagePage();
        long cat = catalog("ASCAT");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + cat);
        host.run("click btnadd");
        host.run("set type 2");
        assertSaw(host.run("click hyperlinkap"), "tip: 辅助值来源不能为空。");
        host.run("set assistanttype ASGRP");
        assertSaw(host.run("item advcontoolbarap edit"), "opened: epbs_basedatapropertyref {entityNumber=bos_assistantdata_detail");
        host.run("check fieldtree number");
        host.run("check fieldtree name");
        host.run("click btnok");
        host.run("click hyperlinkap");
        assertSaw(host.run("show"), "a0=ASRMB a1=人民币");
        host.run("set number ASOBJ");
        host.run("set name 币种");
        assertSaw(host.run("item toolbarap barsave"), "success: 保存成功。");
        host.run("item toolbarap bar_close");
        long obj = QueryServiceHelper.queryOne("epbs_basedataobject", "id,assistanttype", new QFilter("number", "=", "ASOBJ").toArray()).getLong("id");
        host.run("item toolbarap baritemrefresh");
        host.run("node treeviewap " + obj);
        String shown = String.join("\n", host.run("show"));
        assertTrue(shown.contains("a0=ASRMB a1=人民币") && !shown.contains("ASKG"), shown);
    }
}
