/*
 * Drives the authority-settings form and the authority-type list through the form host, then
 * checks saved epbs_auth_set rows and messages. The model helper seeds a model, three system
 * dimensions and an administrator; when an app has no authority type yet, it also adds one and the
 * app's defaults under model 0. Data are not removed between tests, so the exists checks stop
 * per-app records from being written a second time. The rows helper reads a model's saved
 * dimension numbers for one authbiz in entry order, which is what most assertions compare.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

/**
 * Authority settings (epbs_auth_set_form): a model's tabs per authority type, rows added through the F7, saved.
 */
class AuthSetJobsTest extends HostTestSupport {

    /**
     * Seeds the model under the app "far", which most tests share.
     */
    private void model(long model) {
        model(model, "far");
    }

    /** A model of the app administered by the user, its dimensions and the app's default dimension settings. */
    private void model(long model, String app) {
        host.run("data epbs_model {\"id\": " + model + ", \"shownumber\": \"AS" + model + "\", \"name\": \"分析体系" + model + "\", \"srcappnum\": \"" + app + "\", \"appnums\": \"" + app + "\"}");
        // The administrator row lists both the model's app and epbs, so user 1 sees the model in
        // the settings tree.
        host.run("data epbs_model_admin {\"model\": " + model + ", \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \"," + app + ",epbs,\"}");
        String[][] dims = {{"Entity", "组织"}, {"Account", "科目"}, {"Currency", "币种"}};
        for (String[] dim : dims) {
            host.run("data epbs_dimension {\"model\": " + model + ", \"number\": \"" + dim[0] + "\", \"name\": \"" + dim[1]
                    + "\", \"issysdimension\": true, \"entitynumber\": \"epbs_membertree\"}");
        }
        // The authority type and defaults are seeded once per app. A later model of the same app
        // reuses them.
        if (!QueryServiceHelper.exists("epbs_auth_bizset", new QFilter("appnum", "=", app).toArray())) {
            host.run("data epbs_auth_bizset {\"number\": \"dim\", \"name\": \"维度\", \"appnum\": \"" + app + "\", \"biztype\": \"0\", \"type\": \",1,3,4,\", \"entitynumber\": \"epbs_dimension\"}");
            // The authbiz 1 default has one row, Entity in group 9001. The single-dimension tab of
            // a new model starts from it, and the deletion test's grant refers to this group. The
            // authbiz 2 default has no rows, so the multi-dimension tab starts empty.
            host.run("data epbs_auth_set {\"model\": 0, \"appnum\": \"" + app + "\", \"authtype\": \"1\", \"authbiz\": 1, \"enable\": \"1\", \"entryentity\": "
                    + "[{\"group\": 9001, \"entitynumber\": \"epbs_membertree\", \"dimnumber\": \"Entity\", \"seq\": 1}]}");
            host.run("data epbs_auth_set {\"model\": 0, \"appnum\": \"" + app + "\", \"authtype\": \"1\", \"authbiz\": 2, \"enable\": \"1\"}");
        }
    }

    /**
     * Joins each setting with its entry rows in seq order and keeps only dimnumber. Null numbers
     * are dropped before comparing. Rows of several combinations come back as one flat list; for
     * example, Entity+Account followed by Currency+Scenario+Version gives five names.
     */
    private static List<String> rows(long model, long authbiz) {
        return QueryServiceHelper.query("epbs_auth_set", "entryentity.group g,entryentity.dimnumber d",
                        new QFilter("model", "=", model).and("authbiz", "=", authbiz).toArray(), "entryentity.seq")
                .stream().map(r -> r.getString("d")).filter(d -> d != null).collect(Collectors.toList());
    }

    @Test
    void dimensionSettingsGetRowsThroughTheLookupAndAreSaved() {
        model(1401);
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1401");
        // The new model shows the app default, Entity, on its single tab before anything is added.
        assertSaw(host.run("show"), "single_dimtext=组织");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Account");
        host.run("click btnok");
        host.run("tab tabap multi_dim_tabpageap");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Entity");
        // On the multi-dimension tab, a lookup choice of fewer than two dimensions is refused, so
        // the tab gets no row until two are picked.
        assertSaw(host.run("click btnok"), "维度组合必须多选，不可单选或不选。");
        host.run("select billlistap Entity Account");
        host.run("click btnok");
        // The form's own confirm saves all tabs and closes the form.
        assertSaw(host.run("click btnok"), "closed: epbs_auth_set_form");

        assertEquals(List.of("Entity", "Account"), rows(1401, 1));
        assertEquals(List.of("Entity", "Account"), rows(1401, 2));
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1401");
        // After the reopen, the single tab shows Account rather than Entity.
        assertSaw(host.run("show"), "single_dimtext=科目");
    }

    @Test
    void businessSettingsGetATabPerBusinessTypeWhoseRowsStartWithTheBusiness() {
        model(1402);
        // Both business types include type 2 and biztype 1, so the authtype=2 form offers them as
        // business tabs.
        if (!QueryServiceHelper.exists("epbs_auth_bizset", new QFilter("number", "=", "report").toArray())) {
            host.run("data epbs_auth_bizset {\"number\": \"report\", \"name\": \"报表\", \"appnum\": \"far\", \"biztype\": \"1\", \"type\": \",1,2,\", \"entitynumber\": \"far_report\", \"dseq\": 1}");
            host.run("data epbs_auth_bizset {\"number\": \"scheme\", \"name\": \"方案\", \"appnum\": \"far\", \"biztype\": \"1\", \"type\": \",2,\", \"entitynumber\": \"far_scheme\", \"dseq\": 2}");
        }
        host.run("open epbs_auth_set_form authtype=2");
        host.run("node treeviewap 1402");
        host.run("click adddimtab");
        assertSaw(host.run("show"), "combofield {items=[报表, 方案]}");
        host.run("set combofield report");
        host.run("click btnok");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Entity");
        host.run("click btnok");
        host.run("click adddimtab");
        // A business type that already has a tab is no longer offered.
        assertSaw(host.run("show"), "combofield {items=[方案]}");
        host.run("set combofield scheme");
        host.run("click btnok");
        host.run("tab tabap scheme_tabpageap");
        host.run("item advcontoolbarap bar_addrow");
        // Adding a row on the scheme tab leaves the add button disabled.
        assertSaw(host.run("show"), "bar_addrow disabled");
        host.run("click btnok");

        long report = QueryServiceHelper.queryOne("epbs_auth_bizset", "id", new QFilter("number", "=", "report").toArray()).getLong("id");
        long scheme = QueryServiceHelper.queryOne("epbs_auth_bizset", "id", new QFilter("number", "=", "scheme").toArray()).getLong("id");
        // Each business tab's rows start with the business number, followed by the dimensions
        // added to it.
        assertEquals(List.of("report", "Entity"), rows(1402, report));
        assertEquals(List.of("scheme"), rows(1402, scheme));
    }

    @Test
    void aRowWithGrantsIsDeletedAfterConfirmationAndItsGrantsWithTheSave() {
        model(1403);
        // The grant refers to group 9001, which is the Entity row the model copied from the app
        // default.
        host.run("data epbs_dataperm_assign {\"role\": 77, \"model\": 1403, \"authgroup\": \"9001\", \"perm\": \"1\"}");
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1403");
        host.run("select entryentity #0");
        assertSaw(host.run("item advcontoolbarap bar_delrow"), "所选授权方式已经存在数据权限授权记录");
        host.run("confirm yes");
        // The row is only marked on deletion; its grants are deleted by the confirmed save.
        assertSaw(host.run("click btnok"), "保存后被删行的授权设置的权限将被删除。");
        host.run("confirm yes");
        assertEquals(List.of(), rows(1403, 1));
        assertEquals(false, QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("model", "=", 1403L).toArray()));
    }

    @Test
    void combinationsContainingAnotherAndDimensionsDeletedSinceAreRefused() {
        model(1404);
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1404");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Account");
        host.run("click btnok");
        host.run("tab tabap multi_dim_tabpageap");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Entity Account");
        host.run("click btnok");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Account Entity");
        // A combination with the same dimensions in another order counts as a duplicate of
        // Entity+Account and is refused.
        assertSaw(host.run("click btnok"), "设置的数据存在重复性，不可录入。");
        host.run("close");
        // Model 1405 has no dimensions, so its settings still hold the default Entity row and
        // confirming them fails the existence check.
        host.run("data epbs_model {\"id\": 1405, \"shownumber\": \"AS1405\", \"name\": \"无维度体系\", \"srcappnum\": \"far\", \"appnums\": \"far\"}");
        host.run("data epbs_model_admin {\"model\": 1405, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",far,\"}");
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1405");
        assertSaw(host.run("click btnok"), "维度编码【Entity】已不存在，可能已删除。");
    }

    @Test
    void aChangeThatFailsItsCheckWhenTheModelIsSwitchedStaysWithItsModel() {
        model(1409);
        host.run("data epbs_model {\"id\": 1410, \"shownumber\": \"AS1410\", \"name\": \"无组织体系\", \"srcappnum\": \"far\", \"appnums\": \"far\"}");
        host.run("data epbs_model_admin {\"model\": 1410, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",far,\"}");
        // Model 1410 has Account but no Entity.
        host.run("data epbs_dimension {\"model\": 1410, \"number\": \"Account\", \"name\": \"科目\", \"issysdimension\": true, \"entitynumber\": \"epbs_membertree\"}");
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1410");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Account");
        host.run("click btnok");
        host.run("node treeviewap 1409");
        // Switching to 1409 runs the check on 1410's pending change. It fails on the default
        // Entity row, and the form stays on 1410.
        assertSaw(host.run("confirm yes"), "维度编码【Entity】已不存在，可能已删除。");
        host.run("select entryentity #0");
        host.run("item advcontoolbarap bar_delrow");
        host.run("click btnok");
        // After the Entity row is deleted, the change is saved to 1410 and nothing is written for
        // 1409.
        assertEquals(List.of("Account"), rows(1410, 1));
        assertEquals(List.of(), rows(1409, 1));
    }

    @Test
    void aCombinationOfThreeSharingNoDimensionWithAnotherIsAdded() {
        model(1408);
        for (String dim : new String[]{"Scenario", "Version"}) {
            host.run("data epbs_dimension {\"model\": 1408, \"number\": \"" + dim + "\", \"name\": \"" + dim
                    + "\", \"issysdimension\": true, \"entitynumber\": \"epbs_membertree\"}");
        }
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1408");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Account Currency Scenario Version");
        host.run("click btnok");
        host.run("tab tabap multi_dim_tabpageap");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Entity Account");
        host.run("click btnok");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Currency Scenario Version");
        // Currency+Scenario+Version shares no dimension with Entity+Account, so no refusal message
        // appears.
        assertFalse(host.run("click btnok").stream().anyMatch(l -> l.contains("不可录入")));
        host.run("click btnok");
        assertEquals(List.of("Entity", "Account", "Currency", "Scenario", "Version"), rows(1408, 2));
    }

    @Test
    void theAuthorityTypeListSetsTheAppsDefaultsAndExportsThemAsKsql() {
        // A separate app, rpt, gets its own authority type and model-0 defaults, which this test
        // edits through the list.
        model(1406, "rpt");
        listBehindLicence("epbs_auth_bizset");
        host.run("select billlistap " + QueryServiceHelper.queryOne("epbs_auth_bizset", "id", new QFilter("appnum", "=", "rpt").toArray()).getLong("id"));
        // The btn_dimset action opens the settings of the selected authority type. The save lands
        // on the app's defaults (model 0, appnum rpt), not on model 1406.
        host.run("item toolbarap btn_dimset");
        host.run("node treeviewap 1406");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Currency");
        host.run("click btnok");
        assertSaw(host.run("click btnok"), "保存成功。");
        assertEquals(List.of("Entity", "Currency"), QueryServiceHelper.query("epbs_auth_set", "entryentity.dimnumber d",
                new QFilter("model", "=", 0L).and("appnum", "=", "rpt").and("authbiz", "=", 1L).toArray(), "entryentity.seq")
                .stream().map(r -> r.getString("d")).collect(Collectors.toList()));
        host.run("item toolbarap btn_exportksql");
        // The export runs after confirmation, and its output names both tables it writes
        // statements for.
        List<String> lines = host.run("confirm yes");
        assertSaw(lines, "epbs_auth_set_");
        assertSaw(lines, "epbs_auth_bizset_");
    }

    @Test
    void aDimensionTypeIsNumberedDimWithItsKindsOfControl() {
        host.run("list epbs_auth_bizset");
        host.run("op new");
        // A new authority type with biztype 0 is numbered dim automatically.
        host.run("set biztype 0");
        List<String> form = host.run("show");
        assertSaw(form, "number = dim");
        assertSaw(form, "type {items=[按维度控制, 管理权限, 维度权限]}");
    }

    @Test
    void adminBusinessDataArePickedAmongTheAppsBusinessTypesOfTheAdminKind() {
        model(1407, "bgm");
        host.run("data epbs_auth_bizset {\"number\": \"budget\", \"name\": \"预算表\", \"appnum\": \"bgm\", \"biztype\": \"1\", \"type\": \",1,3,\", \"entitynumber\": \"bgm_budget\"}");
        host.run("data epbs_auth_bizset {\"number\": \"plan\", \"name\": \"计划\", \"appnum\": \"bgm\", \"biztype\": \"1\", \"type\": \",2,\", \"entitynumber\": \"bgm_plan\"}");
        // A model-level admin setting (authtype 0, authbiz 3) exists for 1407 before the form
        // opens.
        host.run("data epbs_auth_set {\"model\": 1407, \"appnum\": \"bgm\", \"authtype\": \"0\", \"authbiz\": 3, \"enable\": \"1\"}");
        host.run("open epbs_auth_set_form authtype=0");
        host.run("node treeviewap 1407");
        host.run("item advcontoolbarap bar_addrow");
        List<String> list = host.run("show");
        // Of the three bgm authority types, only budget is listed in the lookup.
        assertSaw(list, "list: epbs_auth_bizset (1 rows");
        assertSaw(list, "number=budget");
        host.run("select billlistap budget");
        host.run("click btnok");
        assertSaw(host.run("show"), "admin_biztext=预算表");
    }
}
