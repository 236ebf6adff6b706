/*
 * Exercises the data-model list and its dialogs against seeded catalogs: EPM, with the children
 * EPM_BUSINESS and SALES. It also seeds a DataTable resource type and two models, the
 * preset-marked cash-flow table and the user table T_SALES with one field. The tests open, delete,
 * export and re-import models, and add and rename model sets. They also reverse-engineer models
 * from a database link, choose a type for a new model, filter pickers by catalog node and edit
 * reference fields. Each test adds its own rows on top of the constructor's. The helper row turns
 * a model number into a list index for link commands, and picker opens a list form as the current
 * view.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.epm.epbs.formplugin.HostTestSupport;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

class DataModelJobsTest extends HostTestSupport {

    DataModelJobsTest() {
        // Its name 数据表 is what the list shows in the type column of both seeded models.
        host.run("data isc_res_type {\"id\": \"DataTable\", \"number\": \"DataTable\", \"name\": \"数据表\", \"group\": \"DataModel\", \"for_module\": true}");
        host.run("data iscx_catalog {\"id\": 10, \"number\": \"EPM\", \"name\": \"EPM\", \"long_number\": \"EPM\", \"type\": \"Module\"}");
        host.run("data iscx_catalog {\"id\": 11, \"number\": \"EPM_BUSINESS\", \"name\": \"EPM业务\", \"parent\": 10, \"long_number\": \"EPM.EPM_BUSINESS\", \"type\": \"Module\"}");
        host.run("data iscx_catalog {\"id\": 12, \"number\": \"SALES\", \"name\": \"销售\", \"parent\": 10, \"long_number\": \"EPM.SALES\", \"type\": \"Module\"}");
        // With this id the cash-flow model is listed with ispreset=true, while T_SALES with id 20
        // is listed with ispreset=false.
        host.run("data epdm_dm {\"id\": 1800000000000001003, \"number\": \"T_EPM_CASHFLOW\", \"name\": \"现金流\", \"type\": \"DataTable\", \"catalog\": 11}");
        // details_tag is a JSON string inside JSON, so its quotes are escaped twice; its single
        // field fid labelled 主键 is what the reference test expects as "fid:主键".
        host.run("data epdm_dm {\"id\": 20, \"number\": \"T_SALES\", \"name\": \"销售表\", \"type\": \"DataTable\", \"catalog\": 12, \"details_tag\": \"{\\\"fields\\\": [{\\\"field\\\": \\\"fid\\\", \\\"label\\\": \\\"主键\\\"}]}\"}");
    }

    @Test
    void dataModelListShowsPresetAndOpensEditorsDeletesAndExports() {
        // T_SALES2 is tied to main model MM_SALES through a preset row, and opening it by link is
        // expected to be refused with epdm_datamodel_table.
        host.run("data epdm_datamodel {\"id\": 1800000000000000030, \"number\": \"MM_SALES\", \"name\": \"销售主模型\", \"table\": \"T_MM_SALES\", \"catalog\": 12}");
        host.run("data epdm_dm {\"id\": 1800000000000000021, \"number\": \"T_SALES2\", \"name\": \"销售表2\", \"type\": \"DataTable\", \"catalog\": 12}");
        host.run("data epdm_dm_preset {\"datamodel\": 1800000000000000021, \"mainmodel\": 1800000000000000030}");
        host.run("data epdm_dm_preset {\"mainmodel\": 1800000000000000030, \"field\": \"fsales\", \"datatype\": \"decimal\", \"content\": \"销售额\", \"required\": true}");
        listBehindLicence("epdm_dm");
        List<String> rows = host.run("show");
        // The catalog column shows the catalog's name, resolved from the catalog id (11 → EPM业务,
        // 12 → 销售).
        assertSaw(rows, "number=T_EPM_CASHFLOW, name=现金流, type=数据表, catalog=EPM业务, ispreset=true");
        assertSaw(rows, "number=T_SALES, name=销售表, type=数据表, catalog=销售, ispreset=false");

        // Opening the preset model is refused, while the plain table T_SALES opens the
        // iscx_res_datatable editor.
        assertSaw(host.run("link number " + row("T_EPM_CASHFLOW")), "refused: epdm_dm_preset");
        host.run("close");
        assertSaw(host.run("link number " + row("T_SALES")), "opened: iscx_res_datatable {");
        host.run("close");
        assertSaw(host.run("link number " + row("T_SALES2")), "refused: epdm_datamodel_table");
        host.run("close");

        // A selection that includes a preset model blocks both delete and export; only after
        // narrowing it to T_SALES do they go ahead.
        host.run("select billlistap T_EPM_CASHFLOW T_SALES");
        assertSaw(host.run("item toolbarap tbl_del"), "tip: 预置数据模型不允许删除。");
        assertSaw(host.run("item toolbarap tbl_export"), "tip: 不允许导出预置模型。");
        host.run("select billlistap T_SALES");
        List<String> export = host.run("item toolbarap tbl_export");
        assertSaw(export, "success: 导出成功。");
        String url = export.stream().filter(l -> l.startsWith("url: ")).findFirst().orElseThrow().substring(5);
        // The export file is named after the model number with a .dts suffix, and its content
        // holds "number":"T_SALES".
        assertTrue(url.endsWith("T_SALES.dts"));
        assertSaw(List.of(readUrl(url)), "\"number\":\"T_SALES\"");

        assertSaw(host.run("item toolbarap tbl_import"), "opened: isc_dts_imp {entity=iscx_resource}");
        host.run("close");
        // Deleting T_SALES asks for confirmation and removes the iscx_resource row with the same
        // id, 20.
        assertSaw(host.run("item toolbarap tbl_del"), "confirm: 删除选中的1条记录后将无法恢复");
        assertSaw(host.run("confirm yes"), "success: 删除成功。");
        assertFalse(QueryServiceHelper.exists("iscx_resource", new QFilter("id", "=", 20L).toArray()));
    }

    @Test
    void exportedResourcesImportBackWithTheirModelSets() {
        listBehindLicence("epdm_dm");
        host.run("select billlistap T_SALES");
        String url = host.run("item toolbarap tbl_export").stream().filter(l -> l.startsWith("url: ")).findFirst().orElseThrow().substring(5);
        // Both the resource and its SALES catalog are deleted in SQL, so the import has to bring
        // back the catalog as well as the model.
        Database.execute("DELETE FROM t_iscx_resource WHERE fid = 20");
        Database.execute("DELETE FROM t_iscx_catalog WHERE fid = 12");

        assertSaw(host.run("item toolbarap tbl_import"), "opened: isc_dts_imp {entity=iscx_resource}");
        host.run("upload attachmentpanel " + Paths.get(java.net.URI.create(url)));
        host.run("item toolbarap btn_parse");
        assertSaw(host.run("item toolbarap btn_import"), "success: 导入成功3条数据。");
        host.run("close");
        // The list is refreshed after the import dialog closes so that the re-imported T_SALES row
        // shows again.
        host.run("op refresh");
        assertSaw(host.run("show"), "number=T_SALES, name=销售表, type=数据表, catalog=销售, ispreset=false");
        assertEquals("EPM.SALES", QueryServiceHelper.queryOne("iscx_catalog", "long_number", new QFilter("id", "=", 12L).toArray()).getString("long_number"));
    }

    /**
     * Finds the row whose number matches in the current list view's query result and returns its
     * index for "link number"; orElseThrow fails when the number is not listed.
     */
    private int row(String number) {
        DynamicObjectCollection rows = ((ListView) host.current()).getBillList().getListModel().getQueryResult().getCollection();
        return rows.indexOf(rows.stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElseThrow());
    }

    /**
     * Reads the file behind a file: URI; the IOException is rethrown unchecked so callers need no
     * throws clause.
     */
    private static String readUrl(String url) {
        try {
            return Files.readString(Paths.get(java.net.URI.create(url)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void modelSetDialogAddsAndRenamesCatalogsThroughTheIntegrationService() {
        // Opened without catalogId the dialog is in add mode, titled 新增模型集.
        assertSaw(host.run("open epdm_dm_catalog"), "title: 新增模型集");
        host.run("set name 费用模型集");
        host.run("set remark 费用");
        host.run("op save");
        assertSaw(host.run("close"), "returned success");
        DynamicObject added = QueryServiceHelper.queryOne("iscx_catalog", "number,long_number,type,priority,remark",
                new QFilter("name", "=", "费用模型集").toArray());
        // A new top-level model set gets long_number equal to its number, type Module and priority
        // 999.
        assertEquals(added.getString("number"), added.getString("long_number"));
        assertEquals("Module", added.getString("type"));
        assertEquals(999, added.getInt("priority"));

        // catalogId=12 opens the SALES catalog in edit mode with its current name loaded.
        assertSaw(host.run("open epdm_dm_catalog catalogId=12"), "title: 编辑模型集");
        assertSaw(host.run("show"), "name = 销售");
        host.run("set name 销售与分销");
        host.run("op save");
        assertEquals("销售与分销", QueryServiceHelper.queryOne("iscx_catalog", "name", new QFilter("id", "=", 12L).toArray()).getString("name"));
        // Renaming changes only the name; long_number stays EPM.SALES because it is built from
        // numbers.
        assertEquals("EPM.SALES", QueryServiceHelper.queryOne("iscx_catalog", "long_number", new QFilter("id", "=", 12L).toArray()).getString("long_number"));
        // Saving the model set also writes an operation-log row keyed by the form id
        // epdm_dm_catalog.
        assertTrue(QueryServiceHelper.exists("bos_log_operation", new QFilter("bizobjid", "=", "epdm_dm_catalog").toArray()));
    }

    @Test
    void reverseEngineeringBuildsTableModelsFromTheLinksColumns() {
        // The table is created in the same in-memory H2 database that link SELF points to, so
        // reverse engineering reads its columns through the link.
        Database.execute("CREATE TABLE t_sales_order (fid BIGINT PRIMARY KEY, fcustomer VARCHAR(50) NOT NULL, famount DECIMAL(19,4))");
        host.run("data isc_database_link {\"id\": 40, \"number\": \"SELF\", \"name\": \"本系统\", \"url\": \"jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1\", \"username\": \"sa\", \"password\": \"\", \"source_app\": \"epm\"}");
        host.run("open epdm_dm_reverse");
        // The catalog picker is limited to the EPM subtree by long_number_filter EPM%.
        assertSaw(host.run("f7 catalog"), "opened: iscx_catalog_tree_select {long_number_filter=EPM%, resType=DataEntity}");
        // Closing with id 11 picks EPM_BUSINESS; later "set catalog 12" replaces it, which is why
        // the created model lands in SALES.
        host.run("close {\"id\": \"11\"}");
        host.run("f7 databaselink");
        host.run("select billlistap SELF");
        host.run("op returndata");
        // Listing the preset table T_EPM_CASHFLOW refuses the whole request with a tip, and
        // nothing is generated.
        host.run("set table t_sales_order,T_EPM_CASHFLOW");
        assertSaw(host.run("op ok"), "tip: 表T_EPM_CASHFLOW不允许生成数据模型。");

        host.run("set catalog 12");
        host.run("set table t_sales_order,t_missing");
        // Errors are numbered by the table's position in the list: t_missing is second, so the
        // message reads "2.t_missing". t_sales_order is still created.
        assertSaw(host.run("op ok"), "2.t_missing: 数据源中没有表t_missing。");
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "id,catalog.number catalog,details_tag",
                new QFilter("number", "=", "t_sales_order").toArray());
        assertEquals("SALES", model.getString("catalog"));
        JSONArray fields = DataModelServiceHelper.get().getDataModelFields(model);
        // Fields keep the table's column order. The primary key is flagged with is_primary_key
        // "1", NOT NULL with is_required "1", and DECIMAL(19,4) maps to data_type decimal.
        assertEquals("[fid, fcustomer, famount]", fields.stream().map(f -> ((JSONObject) f).getString("field")).toList().toString());
        assertEquals("1", fields.getJSONObject(0).getString("is_primary_key"));
        assertEquals("1", fields.getJSONObject(1).getString("is_required"));
        assertEquals("decimal", fields.getJSONObject(2).getString("data_type"));

        // After adding a column, generating again for an existing number asks before overwriting.
        // Confirming updates the same model, so there is still one row, now with 4 fields.
        Database.execute("ALTER TABLE t_sales_order ADD COLUMN fdate TIMESTAMP");
        host.run("set table t_sales_order");
        assertSaw(host.run("op ok"), "已经存在编码为：t_sales_order的数据模型");
        assertSaw(host.run("confirm yes"), "closed: epdm_dm_reverse returned {msg=success}");
        assertEquals(1, QueryServiceHelper.query("epdm_dm", "id", new QFilter("number", "=", "t_sales_order").toArray()).size());
        model = QueryServiceHelper.queryOne("epdm_dm", "details_tag", new QFilter("number", "=", "t_sales_order").toArray());
        assertEquals(4, DataModelServiceHelper.get().getDataModelFields(model).size());
    }

    @Test
    void createByTypeOffersTheDataModelTypesAndOpensTheChosenEditor() {
        host.run("data isc_res_type {\"id\": \"DataEntity\", \"number\": \"DataEntity\", \"name\": \"实体模型\", \"group\": \"DataModel\", \"for_module\": true}");
        host.run("data isc_res_type {\"id\": \"DataView\", \"number\": \"DataView\", \"name\": \"视图\", \"group\": \"DataModel\", \"for_module\": true}");
        host.run("data isc_res_type {\"id\": \"Api\", \"number\": \"Api\", \"name\": \"接口\", \"group\": \"Service\", \"for_module\": true}");
        listBehindLicence("epdm_dm");
        // New opens the type picker filtered by source_app epm and group DataModel.
        assertSaw(host.run("item toolbarap tbl_new"), "opened: epdm_dm_type_select {source_app=epm, group=DataModel}");
        List<String> shown = host.run("show");
        assertSaw(shown, "billlistap: 2 rows");
        // The icon URL is built from the host base address and the type number.
        assertSaw(shown, "number=DataEntity, name=实体模型, group=数据模型, icon_url=http://localhost:8080/ierp/kingdee/isc/isc_res_type_logo/DataEntity.png}");
        // Next with no type selected is refused; after selecting DataEntity the picker closes
        // returning its editor form, which is then opened.
        assertSaw(host.run("op next"), "error: 请先选择一种类型。");
        host.run("select billlistap DataEntity");
        List<String> next = host.run("op next");
        assertSaw(next, "closed: epdm_dm_type_select returned iscx_res_dataentity");
        assertSaw(next, "opened: iscx_res_dataentity {");
    }

    @Test
    void dataModelPickersFilterByTheCatalogNode() {
        host.run("data iscx_catalog {\"id\": 13, \"number\": \"SALES_EU\", \"name\": \"欧洲\", \"parent\": 12, \"long_number\": \"EPM.SALES.SALES_EU\", \"type\": \"Module\"}");
        host.run("data epdm_dm {\"id\": 22, \"number\": \"T_SALES_EU\", \"name\": \"欧洲销售\", \"type\": \"DataTable\", \"catalog\": 13}");
        host.run("data epdm_datamodel {\"id\": 31, \"number\": \"MM_EU\", \"name\": \"欧洲主模型\", \"catalog\": 13}");
        // At node 12 the model picker lists T_SALES and the child node's T_SALES_EU but not the
        // cash-flow model from node 11.
        picker("epdm_dm_f7", "epdm_dm");
        host.run("node treeviewap 12");
        List<String> shown = host.run("show");
        assertSaw(shown, "T_SALES_EU");
        assertSaw(shown, "T_SALES,");
        assertFalse(shown.stream().anyMatch(l -> l.contains("T_EPM_CASHFLOW")), shown::toString);

        picker("epdm_dm_main_f7", "epdm_datamodel");
        host.run("node treeviewap 13");
        // At node 13 the main-model picker lists only MM_EU.
        assertSaw(host.run("show"), "(1 rows");

        picker("epdm_dm_catalog_f7", "iscx_catalog");
        host.run("node treeviewap 12");
        shown = host.run("show");
        // At node 12 the catalog picker shows two rows, one of them the child SALES_EU.
        assertSaw(shown, "(2 rows");
        assertSaw(shown, "SALES_EU");
    }

    @Test
    void aFieldReferringToADataModelOffersTheModelsFields() {
        host.run("open epdm_dm_ref");
        // Switching the reference type to Datamodel must not report an error.
        assertFalse(host.run("set reftype Datamodel").stream().anyMatch(l -> l.startsWith("error")));
        host.run("set datamodel 20");
        assertSaw(host.run("show"), "field {items=[fid:主键]}");
    }

    @Test
    void anEnumReferenceKeepsItsEditedName() {
        host.run("data epdm_dm_ref_enum {\"id\": 30, \"number\": \"E1\", \"name\": \"状态\", \"entryentity\": [{\"enumnumber\": \"1\", \"enumname\": \"开\"}]}");
        // reftype=Enum with refid=30 opens the existing enum, and OK writes the edited name back
        // to that row.
        host.run("open epdm_dm_ref reftype=Enum refid=30");
        host.run("set name 状态码");
        host.run("op ok");
        assertEquals("状态码", QueryServiceHelper.queryOne("epdm_dm_ref_enum", "name", new QFilter("id", "=", 30L).toArray()).getString("name"));
    }

    /**
     * Opens formId as a list form over the given entity through host.createView; the following
     * node and show commands then act on it.
     */
    private void picker(String formId, String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entity);
        host.createView(parameter, null);
    }
}
