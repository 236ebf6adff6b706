/*
 * Drives the model (epbs_model) list and its form through the command host, checking the lines
 * each command prints and then the rows the commands leave in the database. Most tests seed rows
 * with data commands and open the list with listBehindLicence. They then chain select, toolbar
 * item, set, op and confirm commands in the order a user would click. The show command prints the
 * current view so that fields and rows can be matched. Permission tests act as user 2 through the
 * kd.bos.user.id system property, which the after-each hook clears. The last test calls the
 * model-id lookups directly to pin their precedence.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.formplugin.bd.model.ModelListPlugin;

class ModelJobsTest extends HostTestSupport {

    /**
     * Runs after every test, failing ones included, so a test that acts as user 2 does not pass
     * that identity on to the next test.
     */
    @AfterEach
    void backToAdmin() {
        System.clearProperty("kd.bos.user.id");
    }

    /**
     * Reads back the single stored model with this show number, loading only id, name, creator and
     * modifier, so assertions check the database rather than the form.
     */
    private DynamicObject model(String shownumber) {
        return QueryServiceHelper.queryOne("epbs_model", "id,name,creator,modifier",
                new QFilter("shownumber", "=", shownumber).toArray());
    }

    @Test
    void addEditAndDeleteAModel() {
        listBehindLicence("epbs_model");
        // Add opens the model form over the list, so the set commands that follow fill that form
        // and not the list.
        assertSaw(host.run("item toolbarap baradd"), "opened: epbs_model");
        host.run("set shownumber M_ADD");
        host.run("set name 合并体系");
        // Saving closes the form and returns to the list, so the close line and the success
        // message appear in the same output.
        List<String> saved = host.run("op save");
        assertSaw(saved, "closed: epbs_model returned");
        assertSaw(saved, "success: 保存成功。");
        DynamicObject added = model("M_ADD");
        // With no kd.bos.user.id set, the creator is stored as 1, and the save also writes an
        // admin row linking that user to the new model.
        assertEquals(1L, added.getLong("creator"));
        assertTrue(QueryServiceHelper.exists("epbs_model_admin",
                new QFilter("model.id", "=", added.getLong("id")).and("user.id", "=", 1L).toArray()));
        assertSaw(host.run("show"), "shownumber=M_ADD");

        // Update needs a selected row, so the model just saved is selected by its id before the
        // update item is run.
        host.run("select billlistap " + added.getLong("id"));
        host.run("item toolbarap barupdate");
        // Once a model is saved its show number is locked and only the name can be edited.
        assertSaw(host.run("show"), "shownumber disabled");
        host.run("set name 管理体系");
        assertSaw(host.run("op save"), "closed: epbs_model");
        assertEquals("管理体系", model("M_ADD").getString("name"));

        host.run("select billlistap " + added.getLong("id"));
        // Delete first asks for confirmation, and nothing is removed until confirm yes.
        assertSaw(host.run("item toolbarap bardelete"), "confirm: 当前选中”1”条记录");
        assertSaw(host.run("confirm yes"), "success: 成功删除1条数据。");
        assertFalse(QueryServiceHelper.exists("epbs_model", new QFilter("shownumber", "=", "M_ADD").toArray()));
    }

    @Test
    void aModelNumberMustFollowTheRuleAndBeNew() {
        // M_DUP is seeded so that the second save hits the duplicate check, while the first number
        // fails the format rule because of its hyphen.
        host.run("data epbs_model {\"shownumber\": \"M_DUP\", \"name\": \"已有\"}");
        listBehindLicence("epbs_model");
        host.run("item toolbarap baradd");
        host.run("set shownumber M-1");
        assertSaw(host.run("op save"), "tip: 编码只能由英文字母、数字和下划线组成");
        host.run("set shownumber M_DUP");
        assertSaw(host.run("op save"), "tip: ”M_DUP“编码重复。");
        // Exactly one M_DUP row remains, showing that the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query("epbs_model", "id", new QFilter("shownumber", "=", "M_DUP").toArray()).size());
    }

    @Test
    void listItemsOtherThanAddNeedARow() {
        listBehindLicence("epbs_model");
        // With no row selected, both update and delete stop at a tip instead of opening a form or
        // a confirmation.
        assertSaw(host.run("item toolbarap barupdate"), "tip: 请选择一条数据。");
        assertSaw(host.run("item toolbarap bardelete"), "tip: 请选择一条数据。");
    }

    @Test
    void permissionItemRefusedWithoutItsRowAndAllowedWithIt() {
        // User 2 gets an admin row of type 1 for this model but holds no delete permission yet.
        long id = newId(host.run("data epbs_model {\"shownumber\": \"M_PERM\", \"name\": \"权限体系\"}"));
        host.run("data perm_permitem {\"id\": \"4715e1f1000000ac\", \"number\": \"delete\", \"name\": \"删除\"}");
        host.run("data epbs_model_admin {\"model\": " + id + ", \"user\": 2, \"usertype\": \"bos_user\", \"type\": \"1\"}");
        System.setProperty("kd.bos.user.id", "2");
        listBehindLicence("epbs_model");
        host.run("select billlistap " + id);
        List<String> refused = host.run("item toolbarap bardelete");
        assertSaw(refused, "error: 无“体系”的“删除”权限，请联系管理员。");
        // The refusal comes before the confirmation step, so no confirm line may appear at all.
        assertFalse(refused.stream().anyMatch(l -> l.startsWith("confirm")));

        // Granting the delete permission item directly to user 2 is enough for the same click to
        // reach the confirmation, without reopening the list.
        host.run("data perm_userperm {\"user\": 2, \"app\": \"epbs\", \"entity\": \"epbs_model\", \"permitem\": \"4715e1f1000000ac\"}");
        assertSaw(host.run("item toolbarap bardelete"), "confirm: 当前选中”1”条记录");
    }

    @Test
    void permissionThroughARoleInTheModel() {
        long id = newId(host.run("data epbs_model {\"shownumber\": \"M_ROLE\", \"name\": \"角色体系\"}"));
        host.run("data perm_permitem {\"id\": \"4715a0df000000ac\", \"number\": \"modify\", \"name\": \"修改\"}");
        host.run("data perm_role {\"id\": \"R1\", \"number\": \"modeller\", \"name\": \"建模员\"}");
        // Role R1 holds modify on epbs_model, but user 2 only receives it once the user-role row
        // is added, with the model id as its org.
        host.run("data perm_roleperm {\"roleid\": \"R1\", \"entryentity\": [{\"entitytypeid\": \"epbs_model\", \"permitemid\": \"4715a0df000000ac\"}]}");
        host.run("data epbs_model_admin {\"model\": " + id + ", \"user\": 2, \"usertype\": \"bos_user\", \"type\": \"1\"}");
        System.setProperty("kd.bos.user.id", "2");
        listBehindLicence("epbs_model");
        host.run("select billlistap " + id);
        // Being an admin of the model does not by itself grant modify.
        assertSaw(host.run("item toolbarap barupdate"), "error: 无“体系”的“修改”权限");
        host.run("data perm_userrole {\"user\": 2, \"role\": \"R1\", \"org\": " + id + "}");
        assertSaw(host.run("item toolbarap barupdate"), "opened: epbs_model");
    }

    @Test
    void anOrdinaryUserSeesOnlyTheModelsHeManages() {
        // Only M_MINE gets an admin row for user 2, and M_OTHER gets none.
        long mine = newId(host.run("data epbs_model {\"shownumber\": \"M_MINE\", \"name\": \"我的\"}"));
        host.run("data epbs_model {\"shownumber\": \"M_OTHER\", \"name\": \"别人的\"}");
        host.run("data epbs_model_admin {\"model\": " + mine + ", \"user\": 2, \"usertype\": \"bos_user\", \"type\": \"1\"}");
        System.setProperty("kd.bos.user.id", "2");
        listBehindLicence("epbs_model");
        List<String> rows = host.run("show");
        assertSaw(rows, "shownumber=M_MINE");
        // Models that user 2 manages show permcontrol=1.
        assertSaw(rows, "permcontrol=1");
        assertFalse(rows.stream().anyMatch(l -> l.contains("M_OTHER")));

        // Once the user property is cleared, the list also shows models the user does not manage,
        // and M_OTHER carries permcontrol=2.
        System.clearProperty("kd.bos.user.id");
        listBehindLicence("epbs_model");
        rows = host.run("show");
        assertTrue(rows.stream().anyMatch(l -> l.contains("shownumber=M_OTHER") && l.contains("permcontrol=2")));
    }

    @Test
    void appTypesShowTheirConfigurationProperties() {
        host.run("data epbs_apptype {\"number\": \"epbs\", \"name\": \"基础服务\"}");
        host.run("list epbs_apptype");
        // The configuration-property button needs a selected app type.
        assertSaw(host.run("item toolbarap btn_configprop"), "tip: 请选择需要操作的记录。");
        host.run("select billlistap epbs");
        // The selected app number is passed to the property form as its appnums parameter.
        assertSaw(host.run("item toolbarap btn_configprop"), "opened: epbs_configfile_prop {appnums=epbs}");
        // The epbs properties include the entry mapping the model list's bardelete item to the
        // same permission item id that the delete-permission test seeds.
        assertSaw(host.run("show"), "appnum=epbs number=permitem.epbs_model.bardelete value=4715e1f1000000ac");
    }

    @Test
    void deletingAnAppTypeRefreshesTheAppNamesOfModels() {
        host.run("data epbs_apptype {\"number\": \"bcm\", \"name\": \"合并报表\"}");
        host.run("data epbs_model {\"shownumber\": \"M_APP\", \"name\": \"合并\", \"appnums\": \"bcm\"}");
        // Cleared before the list first opens, so the name shown for M_APP reflects the bcm app
        // type seeded just above.
        AppUtils.removeCache();
        listBehindLicence("epbs_model");
        assertSaw(host.run("show"), "shownumber=M_APP, name=合并, appnums=合并报表");

        host.run("list epbs_apptype");
        host.run("select billlistap bcm");
        // Deletes bcm from the app-type list; the model list, opened again afterwards, must no
        // longer show that app's name for M_APP.
        host.run("item toolbarap tbldel");
        listBehindLicence("epbs_model");
        assertTrue(host.run("show").stream().filter(l -> l.contains("M_APP")).noneMatch(l -> l.contains("合并报表")));
    }

    @Test
    void modelIdComesFromTheFieldThenParamsThenPageCache() {
        host.run("data epbs_model {\"id\": 7001, \"shownumber\": \"M_ID\", \"name\": \"编号体系\"}");
        // An anonymous implementation, so getModelId here is the interface's default method.
        IModelId modelId = new IModelId() { };
        host.run("open epbs_model_admin");
        host.run("set model 7001");
        // On a form that has a model field, the id comes straight from that field.
        assertEquals(7001L, modelId.getModelId(host.current(), "model"));

        FormView list = listBehindLicence("epbs_model");
        // The model list's first plug-in is its ModelListPlugin.
        ModelListPlugin plugin = (ModelListPlugin) list.getPlugIns().get(0);
        // With no field, custom param or page-cache entry to read from, the plug-in reports 0.
        assertEquals(0L, plugin.getModelId());
        // Each following step adds a source that outranks the last one: the page cache gives 42,
        // the custom param model overrides it with 43, and the custom param KEY_MODEL_ID overrides
        // both with 44.
        list.getPageCache().put("KEY_MODEL_ID", "42");
        assertEquals(42L, plugin.getModelId());
        list.getFormShowParameter().setCustomParam("model", "43");
        assertEquals(43L, plugin.getModelId());
        list.getFormShowParameter().setCustomParam("KEY_MODEL_ID", 44L);
        assertEquals(44L, plugin.getModelId());
    }
}
