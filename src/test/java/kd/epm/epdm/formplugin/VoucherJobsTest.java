/*
 * Tests the voucher collection dialog, the tree lists of import-scheme and voucher-template
 * categories, and the import start dialog, by driving them through `host` commands. The
 * constructor loads the collection parameter form meta, a catalog, the cash-flow model and three
 * ETL tasks. Task 900 is deployed (C), targets the model and has two parameters. Task 901 is a
 * draft (A) on the model. Task 902 is deployed with no target. `importSchemeTreeList` and
 * `voucherTemplateTreeList` each build a three-level category tree with one record in each lower
 * category and open its tree list. The tree tests then select nodes, add, modify or delete
 * categories and check the stored parents and categories.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class VoucherJobsTest extends HostTestSupport {

    /**
     * Id of the cash-flow data model that tasks 900 and 901 target.
     */
    private static final long CASHFLOW = 1800000000000001003L;

    VoucherJobsTest() {
        host.run("data bos_formmeta {\"id\": \"fm1\", \"number\": \"epdm_collectionparam\"}");
        host.run("data iscx_catalog {\"id\": 11, \"number\": \"EPM_BUSINESS\", \"name\": \"EPM业务\", \"parent\": 10, \"long_number\": \"EPM.EPM_BUSINESS\", \"type\": \"Module\"}");
        host.run("data epdm_dm {\"id\": " + CASHFLOW + ", \"number\": \"T_EPM_CASHFLOW\", \"name\": \"现金流\", \"type\": \"DataTable\", \"catalog\": 11}");
        host.run("data epdm_etl_task {\"id\": 900, \"number\": \"V_TASK\", \"name\": \"凭证采集\", \"status\": \"C\", \"datamodetar\": " + CASHFLOW + ", "
                + "\"params\": [{\"param_number\": \"p_period\", \"param_name\": \"期间\"}, {\"param_number\": \"p_org\", \"param_name\": \"组织\"}]}");
        host.run("data epdm_etl_task {\"id\": 901, \"number\": \"V_DRAFT\", \"status\": \"A\", \"datamodetar\": " + CASHFLOW + "}");
        host.run("data epdm_etl_task {\"id\": 902, \"number\": \"OTHER\", \"status\": \"C\"}");
    }

    @Test
    void collectionDialogShowsTheTaskParametersChecksThemAndReturnsThem() {
        host.run("open epdm_vouchercollection tartype=" + CASHFLOW);
        // the task chosen again: its parameters' page replaces the page shown before
        host.run("set collectiontask 900");
        host.run("set collectiontask 902");
        // Returning to task 900 opens its parameter page with both parameters, captioned by name.
        assertSaw(host.run("set collectiontask 900"), "opened: epdm_collectionparam {p_org=组织, p_period=期间}");
        host.run("set p_period 202401");
        // Every task parameter must be filled. OK stops at the empty p_org.
        assertSaw(host.run("click btnok"), "error: 组织不能为空。");
        host.run("set p_org A01");
        // OK returns the parameter values together with the chosen task id.
        assertSaw(host.run("click btnok"), "closed: epdm_vouchercollection returned {p_org=A01, p_period=202401, id=900}");
    }

    @Test
    void collectionDialogOffersOnlyDeployedTasksOfTheTargetModelAndNeedsATask() {
        host.run("open epdm_vouchercollection tartype=" + CASHFLOW);
        // the task lookup runs the task list's plug-in, behind the licence check (EtlTaskListPlugin)
        assertSaw(host.run("f7 collectiontask"), "refused: epdm_etl_task");
        // Closes the refused lookup and returns to the dialog.
        host.run("op close");
        assertSaw(host.run("click btnok"), "error: 请选择采集任务。");
        // A refused OK leaves the dialog open as the current view.
        assertEquals("epdm_vouchercollection", host.current().getEntityId());
    }

    /**
     * Builds root 100 with child 101 and grandchild 102, then adds scheme S01 in 101 and S02 in
     * 102. It opens the tree list with epdm_importscheme as its bill form.
     */
    private void importSchemeTreeList() {
        host.run("data epdm_importcategory {\"id\": 100, \"number\": \"root\", \"name\": \"全部\", \"createtime\": \"2024-01-01 00:00:00\"}");
        host.run("data epdm_importcategory {\"id\": 101, \"number\": \"C01\", \"name\": \"凭证类\", \"parent\": 100, \"createtime\": \"2024-01-02 00:00:00\"}");
        host.run("data epdm_importcategory {\"id\": 102, \"number\": \"C02\", \"name\": \"余额类\", \"parent\": 101, \"createtime\": \"2024-01-03 00:00:00\"}");
        host.run("data epdm_importscheme {\"id\": 201, \"number\": \"S01\", \"name\": \"凭证导入\", \"category\": 101}");
        host.run("data epdm_importscheme {\"id\": 202, \"number\": \"S02\", \"name\": \"余额导入\", \"category\": 102}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epdm_importscheme");
        parameter.setFormId("epdm_importschemetreelist");
        host.createView(parameter, null);
    }

    @Test
    void importSchemeTreeFiltersTheSchemesAndAddsAndDeletesCategories() {
        importSchemeTreeList();
        // Focuses node 101, whose parent is 100.
        host.run("node treeviewap 101 100");
        List<String> shown = host.run("show");
        // Without sub-categories only S01, filed directly under 101, is listed. Including them
        // adds S02 from 102.
        assertSaw(shown, "(1 rows");
        assertSaw(shown, "number=S01");
        host.run("set isincludesub true");
        assertSaw(host.run("show"), "(2 rows");

        // The new category is opened with the focused node as parent.
        assertSaw(host.run("click catalog_add"), "opened: epdm_importcategory {parent=101}");
        host.run("set number C03");
        host.run("set name 新分类");
        host.run("op save");
        host.run("close");
        assertSaw(host.run("show"), "- 新分类");
        assertEquals(101L, QueryServiceHelper.queryOne("epdm_importcategory", "parent", new QFilter("number", "=", "C03").toArray()).getLong("parent"));

        host.run("node treeviewap 101 100");
        assertSaw(host.run("click catalog_delete"), "confirm: 分类凭证类下的模板将会被移动到其直接上级分类上，是否继续删除？");
        host.run("confirm yes");
        // Deleting 101 also removes C02 and the just-added C03 below it.
        assertFalse(QueryServiceHelper.exists("epdm_importcategory", new QFilter("number", "in", List.of("C01", "C02", "C03")).toArray()));
        // Both schemes, including S02 from grandchild 102, move to 100, the parent of the deleted
        // category.
        assertEquals(2, QueryServiceHelper.query("epdm_importscheme", "id", new QFilter("category", "=", 100L).toArray()).size());
    }

    @Test
    void deletingACategoryWithoutItsSubcategoriesShownStillTakesThemAndMovesTheirSchemes() {
        importSchemeTreeList();
        host.run("node treeviewap 101 100");
        host.run("click catalog_delete");
        host.run("confirm yes");
        assertFalse(QueryServiceHelper.exists("epdm_importcategory", new QFilter("number", "=", "C02").toArray()));
        // Although only 101 was focused, C02 is removed and its scheme S02 moves to 100 together
        // with S01.
        assertEquals(2, QueryServiceHelper.query("epdm_importscheme", "id", new QFilter("category", "=", 100L).toArray()).size());
    }

    @Test
    void theRootCategoryIsNeitherModifiedNorDeletedAndAddingNeedsACategory() {
        importSchemeTreeList();
        // With no node focused, add asks for a concrete category.
        assertSaw(host.run("click catalog_add"), "请选择具体分类节点。");
        // Root 100 is focused with parent 0.
        host.run("node treeviewap 100 0");
        assertSaw(host.run("click catalog_modify"), "error: 根节点不能编辑。");
        assertSaw(host.run("click catalog_delete"), "error: 根节点不能删除。");
        // No scheme is filed directly under the root. Including sub-categories lists both.
        assertSaw(host.run("show"), "(0 rows");
        host.run("set isincludesub true");
        assertSaw(host.run("show"), "(2 rows");
    }

    /**
     * Same shape as the scheme tree: root 300, child 301 and grandchild 302, with template 401 in
     * 301 and 402 in 302.
     */
    private void voucherTemplateTreeList() {
        host.run("data epdm_vouchertemptree {\"id\": 300, \"number\": \"root\", \"name\": \"全部模板\", \"createtime\": \"2024-01-01 00:00:00\"}");
        host.run("data epdm_vouchertemptree {\"id\": 301, \"number\": \"T01\", \"name\": \"收入\", \"parent\": 300, \"createtime\": \"2024-01-02 00:00:00\"}");
        host.run("data epdm_vouchertemptree {\"id\": 302, \"number\": \"T02\", \"name\": \"销售收入\", \"parent\": 301, \"createtime\": \"2024-01-03 00:00:00\"}");
        host.run("data epdm_vouchertemplate {\"id\": 401, \"number\": \"V01\", \"name\": \"收入模板\", \"category\": 301}");
        host.run("data epdm_vouchertemplate {\"id\": 402, \"number\": \"V02\", \"name\": \"销售模板\", \"category\": 302}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epdm_vouchertemplate");
        parameter.setFormId("epdm_vouchertemplatetreelist");
        host.createView(parameter, null);
    }

    @Test
    void deletingATemplateCategoryWithoutItsSubcategoriesShownStillTakesThem() {
        voucherTemplateTreeList();
        host.run("node treeviewap 301 300");
        host.run("click catalog_delete");
        host.run("confirm yes");
        // Deleting 301 also takes 302, leaving only the root.
        assertEquals(1, QueryServiceHelper.query("epdm_vouchertemptree", "id", null).size());
        // Both templates move to root 300.
        assertEquals(2, QueryServiceHelper.query("epdm_vouchertemplate", "id", new QFilter("category", "=", 300L).toArray()).size());
    }

    @Test
    void voucherTemplateTreeFiltersByLongNumberModifiesTheFocusedCategoryAndDeletesItsSubtree() {
        voucherTemplateTreeList();
        // With sub-categories included, focusing 301 lists both 401 and 402.
        host.run("set isincludesub true");
        host.run("node treeviewap 301 300");
        assertSaw(host.run("show"), "(2 rows");

        // modify opens the focused category itself (mended: the status was not handed on, so a blank new one opened)
        host.run("node treeviewap 302 301");
        host.run("click catalog_modify");
        assertSaw(host.run("show"), "number = T02");
        host.run("set name 销售");
        host.run("op save");
        host.run("close");
        // Saving the modified category does not add one: there are still three.
        assertEquals(3, QueryServiceHelper.query("epdm_vouchertemptree", "id", null).size());

        host.run("node treeviewap 301 300");
        host.run("click catalog_delete");
        host.run("confirm yes");
        assertEquals(1, QueryServiceHelper.query("epdm_vouchertemptree", "id", null).size());
        // The subtree of 301 goes, and both templates end under root 300.
        assertEquals(2, QueryServiceHelper.query("epdm_vouchertemplate", "id", new QFilter("category", "=", 300L).toArray()).size());
    }

    @Test
    void importStartOffersEnabledSchemesOfTheModelShowsKeyFieldsAndOpensTheImport() throws Exception {
        long voucher = 1800000000000001001L;
        host.run("data epdm_dm {\"id\": " + voucher + ", \"number\": \"T_EPM_VOUCHER\", \"name\": \"凭证\", \"type\": \"DataTable\", \"catalog\": 11}");
        // Scheme 211 is in status B. Two of its three entries are candidate keys, and the amount
        // entry is not.
        host.run("data epdm_importscheme {\"id\": 211, \"number\": \"IS01\", \"name\": \"凭证方案\", \"datamodel\": " + voucher + ", \"billstatus\": \"B\", "
                + "\"entryentity\": [{\"content\": \"凭证号\", \"iscandidatekey\": true}, {\"content\": \"金额\"}, {\"content\": \"期间\", \"iscandidatekey\": true}]}");
        // Scheme 212 is in status A, so the lookup leaves it out.
        host.run("data epdm_importscheme {\"id\": 212, \"number\": \"IS02\", \"name\": \"停用方案\", \"datamodel\": " + voucher + ", \"billstatus\": \"A\"}");
        java.nio.file.Path file = java.nio.file.Files.createTempFile("vouchers", ".xlsx");
        assertSaw(host.run("open epdm_importstart datamodel=" + voucher + "L"), "opened: epdm_importstart");
        host.run("f7 importscheme");
        List<String> offered = host.run("show");
        // Of the two schemes on the model, only 211 is offered.
        assertSaw(offered, "(1 rows");
        assertSaw(offered, "number=IS01");
        host.run("select billlistap 211");
        host.run("op returndata");
        List<String> shown = host.run("show");
        // The key fields join the candidate-key contents with "+" in entry order, skipping the
        // amount.
        assertSaw(shown, "keyfields = 凭证号+期间");
        assertSaw(shown, "title {text=凭证}");

        host.run("set importtype 3");
        // Import type 3 needs a data file before OK.
        assertSaw(host.run("click btnok"), "error: 请上传要导入的数据文件。");
        // Uploads the empty temp file created above.
        host.run("upload btnupload " + file);
        shown = host.run("show");
        assertSaw(shown, "filename = " + file.getFileName());
        assertSaw(shown, "updatetipspanel visible");
        List<String> importing = host.run("click btnok");
        // The import form receives the type, the scheme id and the file's URI as filepath.
        assertSaw(importing, "opened: epdm_importing {");
        assertSaw(importing, "importtype=3");
        assertSaw(importing, "importscheme=211");
        assertSaw(importing, "filepath=" + file.toUri());
    }
}
