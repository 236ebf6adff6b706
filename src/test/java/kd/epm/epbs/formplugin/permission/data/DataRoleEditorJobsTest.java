/*
 * Tests drive the data-role editor through `host`, which runs text commands ("data", "open",
 * "node", "click", "set", "confirm", "show"). Results are checked either against the lines the
 * forms show, through assertSaw, or against saved records read with QueryServiceHelper. The
 * constructor seeds a code rule, two models, their dimensions and members, and the app's default
 * authority setting before each test. roleWithModels seeds a role with one tree row per model, and
 * its first tree id anchors grants seeded by hand. assigns and treeModels flatten the saved grants
 * and tree rows into lists for comparison. removeRoles deletes the roles, group and per-model
 * settings after each test.
 */
package kd.epm.epbs.formplugin.permission.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.FormHost;
import kd.epm.epbs.formplugin.HostTestSupport;

/**
 * The data-role editor (epbs_dataperm_role): its model tree, the right page of a model (epbs_dataperm_rightauth), save and lock.
 */
class DataRoleEditorJobsTest extends HostTestSupport {

    DataRoleEditorJobsTest() {
        // With prefix DRE, serial length 3 and maxserial 0, the first role the editor numbers is
        // DRE001, as the first test expects.
        host.run("data bos_coderule {\"id\": 17300, \"number\": \"DRE\", \"name\": \"数据角色\", \"bizobject\": \"epbs_dataperm_role\", \"prefix\": \"DRE\", \"seriallength\": 3, \"maxserial\": 0, \"enable\": true}");
        host.run("data epbs_model {\"id\": 17301, \"shownumber\": \"DRE1\", \"name\": \"基础体系\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\"}");
        host.run("data epbs_model {\"id\": 17302, \"shownumber\": \"DRE2\", \"name\": \"预算体系\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\"}");
        // User 1 administers both models, while user 2 administers only 17301.
        host.run("data epbs_model_admin {\"id\": 17303, \"model\": 17301, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",epbs,\"}");
        host.run("data epbs_model_admin {\"id\": 17304, \"model\": 17302, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",epbs,\"}");
        host.run("data epbs_model_admin {\"id\": 17305, \"model\": 17301, \"user\": 2, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",epbs,\"}");
        host.run("data epbs_auth_bizset {\"id\": 17306, \"number\": \"dim\", \"name\": \"维度\", \"appnum\": \"epbs\", \"biztype\": \"0\", \"type\": \",1,\", \"entitynumber\": \"epbs_dimension\"}");
        host.run("data epbs_dimtype {\"id\": 17307, \"number\": \"Entity\", \"name\": \"组织\", \"type\": \"Entity\", \"membertreemodel\": \"epbs_membertree\"}");
        // Each model gets two dimension ids, model+10 for Entity and model+20 for Account. For
        // 17301 these are 17311 and 17321, and the member tree rows below point at 17311.
        for (long model : new long[]{17301, 17302}) {
            host.run("data epbs_dimension {\"id\": " + (model + 10) + ", \"number\": \"Entity\", \"name\": \"组织\", \"model\": " + model + ", \"dtypeid\": 17307, \"dseq\": 1}");
            host.run("data epbs_dimension {\"id\": " + (model + 20) + ", \"number\": \"Account\", \"name\": \"科目\", \"model\": " + model + ", \"dtypeid\": 17307, \"dseq\": 2}");
        }
        host.run("data epbs_membertree {\"id\": 17341, \"number\": \"Entity\", \"name\": \"组织\", \"longnumber\": \"Entity\", \"model\": 17301, \"dimension\": 17311, \"enable\": true}");
        // Member E01 (id 17342) sits under the Entity root by longnumber. It is the row the tests
        // pick in billlistap.
        host.run("data epbs_membertree {\"id\": 17342, \"number\": \"E01\", \"name\": \"华东\", \"longnumber\": \"Entity!E01\", \"parent\": 17341, \"model\": 17301, \"dimension\": 17311, \"enable\": true}");
        // the app's default authority setting: single dimensions Entity and Account
        host.run("data epbs_auth_set {\"id\": 17308, \"model\": 0, \"appnum\": \"epbs\", \"authtype\": \"1\", \"authbiz\": 1, \"enable\": \"1\", \"entryentity\": ["
                + "{\"group\": 17391, \"entitynumber\": \"epbs_dimension\", \"dimnumber\": \"Entity\"}, {\"group\": 17392, \"entitynumber\": \"epbs_dimension\", \"dimnumber\": \"Account\"}]}");
    }

    /** The role pickers' tests list every data role: these tests take theirs away, with the models' copied settings. */
    @AfterEach
    void removeRoles() {
        // The "like DRE%" filter also catches the DRE070_copy role that the list's copy button
        // creates. The default setting 17308 has model 0, so the last delete keeps it.
        DeleteServiceHelper.delete("epbs_dataperm_role", new QFilter("number", "like", "DRE%").toArray());
        DeleteServiceHelper.delete("epbs_dataperm_rolegroup", new QFilter("number", "=", "DREG").toArray());
        DeleteServiceHelper.delete("epbs_auth_set", new QFilter("model", "in", List.of(17301L, 17302L)).toArray());
    }

    private static List<String> assigns(String roleNumber) {
        // Rows come out in seq order as "bizmodel:authgroup:perm:dim". The greedy regex keeps the
        // last dimnumber value in rowinfo, so [{"dimnumber":"E01",...}] gives "E01". A rowinfo
        // without dimnumber, such as "[]", is left as it is.
        return QueryServiceHelper.query("epbs_dataperm_assign", "bizmodel,authgroup,perm,rowinfo",
                new QFilter("role.number", "=", roleNumber).toArray(), "seq").stream()
                .map(r -> r.getLong("bizmodel") + ":" + r.getString("authgroup") + ":" + r.getString("perm") + ":"
                        + r.getString("rowinfo").replaceAll(".*\"dimnumber\":\"([^\"]*)\".*", "$1"))
                .collect(Collectors.toList());
    }

    private void addModel(long modelId) {
        modelDialog("btn_addnew", null);
        host.run("set model " + modelId);
        host.run("click btnok");
    }

    /** the model dialog is behind the licence check: the test opens it as the tree's add or edit button does, after preOpenForm */
    private void modelDialog(String button, String editedModelId) {
        // The add or edit button is expected to be refused for epbs_auth_model. The test then
        // builds the show parameter itself.
        assertSaw(host.run("click " + button), "refused: epbs_auth_model");
        host.run("close");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_auth_model");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback names the left tree plugin with the button's key as action id. The dialog's
        // close is therefore handled as an add or edit from the tree.
        parameter.setCloseCallBack(new CloseCallBack(DataRoleLeftTreePlugin.class.getName(), button));
        // Only the edit path passes the model being replaced, as custom param "modelId".
        if (editedModelId != null) {
            parameter.setCustomParam("modelId", editedModelId);
        }
        // The dialog's parent is the role editor currently open in the host.
        host.createView(parameter, host.current());
    }

    @Test
    void aNewRoleIsNumberedGetsModelsTabsAndMemberRowsAndReopensWithThem() {
        host.run("open epbs_dataperm_role");
        assertSaw(host.run("show"), "role_number = DRE001");
        host.run("set role_name 总账会计");
        addModel(17301);
        addModel(17302);
        // Focusing the model's node opens its right page (epbs_dataperm_rightauth), which holds
        // the tab and entry commands below.
        host.run("node treeviewap 17301");
        host.run("click btn_addnewtab");
        // The tab dialog offers the two groups of the default setting, shown by their dimension
        // names.
        assertSaw(host.run("show"), "combofield {items=[组织, 科目]}");
        // Group 17391 is the Entity entry of the default setting.
        host.run("set combofield 17391");
        host.run("click btnok");
        host.run("item advcontoolbarap addnewentry");
        host.run("select entryentity #0");
        host.run("click number_dim0");
        host.run("select billlistap 17342");
        host.run("click btn_sure");
        // Read alone is saved as perm "4", which is the value asserted below.
        host.run("set entryentity.read 0 true");
        // A second tab confirmed straight away is refused, because its group is already used by
        // the open tab.
        host.run("click btn_addnewtab");
        assertSaw(host.run("click btnok"), "当前页签授权类型已引用，不可重复引用。");
        assertSaw(host.run("item toolbarap btn_save"), "保存成功");

        assertEquals(List.of("17301:17391:4:E01"), assigns("DRE001"));
        // Tree rows keep the order in which the models were added, read back by dseq.
        assertEquals(List.of(17301L, 17302L), QueryServiceHelper.query("epbs_dataperm_tree", "model", new QFilter("role.number", "=", "DRE001").toArray(), "dseq")
                .stream().map(r -> r.getLong("model")).collect(Collectors.toList()));
        host.run("close");
        long roleId = QueryServiceHelper.queryOne("epbs_dataperm_role", "id", new QFilter("number", "=", "DRE001").toArray()).getLong("id");
        // The role id is passed with the L suffix.
        host.run("open epbs_dataperm_role status=edit roleId=" + roleId + "L");
        host.run("node treeviewap 17301");
        List<String> shown = host.run("show");
        assertSaw(shown, "role_name = 总账会计");
        assertSaw(shown, "name_dim0=华东");
        // The saved perm "4" shows again as read ticked and write cleared.
        assertSaw(shown, "read=true");
        assertSaw(shown, "write=false");
        host.run("close");
    }

    /**
     * Tree rows get parent 0, and their dseq is the argument index, so the order of the arguments
     * is the tree order. The id of the first tree row is returned; it is 0 when no model is given.
     */
    private long roleWithModels(long roleId, String number, long... models) {
        host.run("data epbs_dataperm_role {\"id\": " + roleId + ", \"number\": \"" + number + "\", \"name\": \"出纳\", \"type\": \"0\"}");
        long firstTree = 0;
        for (int i = 0; i < models.length; i++) {
            long tree = newId(host.run("data epbs_dataperm_tree {\"role\": " + roleId + ", \"model\": " + models[i]
                    + ", \"entitynumber\": \"epbs_model\", \"parent\": 0, \"dseq\": " + i + "}"));
            firstTree = i == 0 ? tree : firstTree;
        }
        return firstTree;
    }

    /**
     * Model ids of the role's tree rows, in dseq order.
     */
    private static List<Long> treeModels(long roleId) {
        return QueryServiceHelper.query("epbs_dataperm_tree", "model", new QFilter("role", "=", roleId).toArray(), "dseq")
                .stream().map(r -> r.getLong("model")).collect(Collectors.toList());
    }

    @Test
    void modelsMoveAndAModelWithGrantsIsDeletedOnlyAfterConfirmation() {
        // Model 17301 gets its own setting with only the Entity group.
        host.run("data epbs_auth_set {\"model\": 17301, \"appnum\": \"epbs\", \"authtype\": \"1\", \"authbiz\": 1, \"enable\": \"1\", \"entryentity\": ["
                + "{\"group\": 17391, \"entitynumber\": \"epbs_dimension\", \"dimnumber\": \"Entity\"}]}");
        long tree = roleWithModels(17350, "DRE050", 17301, 17302);
        // The grant hangs on the tree row of 17301, the first model passed, with perm "8".
        host.run("data epbs_dataperm_assign {\"role\": 17350, \"permtree\": " + tree + ", \"model\": 17301, \"bizmodel\": 17301, \"authtype\": \"1\", "
                + "\"authbiz\": 1, \"authgroup\": \"17391\", \"perm\": \"8\", \"rowinfo\": \"[{\\\"dimnumber\\\":\\\"E01\\\",\\\"memberid\\\":\\\"17342\\\"}]\", \"seq\": 0}");
        host.run("open epbs_dataperm_role status=edit roleId=17350L");
        host.run("node treeviewap 17302");
        // Moving 17302 up swaps the dseq order. The grant of 17301 survives the save unchanged.
        host.run("click btn_moveup");
        host.run("item toolbarap btn_save");
        assertEquals(List.of(17302L, 17301L), treeModels(17350));
        assertEquals(List.of("17301:17391:8:E01"), assigns("DRE050"));

        host.run("node treeviewap 17301");
        // A model that has grants asks before it goes. Answering no keeps the node, as the next
        // show proves.
        assertSaw(host.run("click btn_delete"), "该体系已经添加数据权限记录，如果删除体系，将清除已有的数据权限记录，请确认。");
        host.run("confirm no");
        assertSaw(host.run("show"), "基础体系 (17301)");
        host.run("click btn_delete");
        // Confirming closes the model's right page, and the save then drops both its tree row and
        // its grants.
        assertSaw(host.run("confirm yes"), "closed: epbs_dataperm_rightauth");
        host.run("item toolbarap btn_save");
        assertEquals(List.of(17302L), treeModels(17350));
        assertEquals(List.of(), assigns("DRE050"));
        host.run("close");
    }

    @Test
    void theEditButtonReplacesTheFocusedModelAndTheRoleKeepsTheChosenOne() {
        roleWithModels(17330, "DRE030", 17301);
        host.run("open epbs_dataperm_role status=edit roleId=17330L");
        host.run("node treeviewap 17301");
        // the model edited, the model chosen: another one replaces it, the same one changes nothing
        for (long[] edit : new long[][]{{17301, 17302}, {17302, 17302}}) {
            modelDialog("btn_edit", String.valueOf(edit[0]));
            host.run("set model " + edit[1]);
            host.run("click btnok");
            List<String> shown = host.run("show");
            assertSaw(shown, "* 预算体系 (17302)");
            assertFalse(shown.stream().anyMatch(l -> l.contains("基础体系 (17301)")));
        }
        host.run("item toolbarap btn_save");
        assertEquals(List.of(17302L), treeModels(17330));
        host.run("close");
        host.run("open epbs_dataperm_role status=edit roleId=17330L");
        // Reopened after the save, the node shows "-" where the unsaved edit showed "*".
        assertSaw(host.run("show"), "- 预算体系 (17302)");
        host.run("close");
    }

    @Test
    void aRoleOpenForAnotherUserOpensReadOnlyUntilItIsClosed() {
        roleWithModels(17360, "DRE060", 17301);
        host.run("open epbs_dataperm_role status=edit roleId=17360L");
        FormHost other = new FormHost();
        // While the host session holds the role in edit, user 2's open reports the holder and
        // falls back to VIEW.
        assertSaw(asUser2(() -> other.run("open epbs_dataperm_role status=edit roleId=17360L")), "error: 数据正在被用户“管理员”修改，当前只能查看。");
        assertSaw(asUser2(() -> other.run("show")), "form: epbs_dataperm_role [VIEW]");
        asUser2(() -> other.run("close"));
        host.run("close");
        // Once the host closes the role, user 2 gets EDIT, so the lock lasts only as long as the
        // open editor.
        asUser2(() -> other.run("open epbs_dataperm_role status=edit roleId=17360L"));
        assertSaw(asUser2(() -> other.run("show")), "form: epbs_dataperm_role [EDIT]");
        asUser2(() -> other.run("close"));
    }

    /** What user 2 does in another session. */
    private static List<String> asUser2(java.util.function.Supplier<List<String>> action) {
        // The user id travels in a JVM system property, so the switch covers only the calls made
        // inside `action`.
        System.setProperty("kd.bos.user.id", "2");
        try {
            return action.get();
        } finally {
            // The property is cleared even when `action` throws. Any earlier value is removed
            // rather than restored.
            System.clearProperty("kd.bos.user.id");
        }
    }

    @Test
    void aRoleCopiedFromTheListKeepsItsGrantsOnItsOwnModelsAndADeletedOneTakesThemAlong() {
        long tree = roleWithModels(17370, "DRE070", 17301);
        host.run("data epbs_dataperm_assign {\"role\": 17370, \"permtree\": " + tree + ", \"model\": 17301, \"bizmodel\": 17301, \"authtype\": \"1\", "
                + "\"authbiz\": 1, \"authgroup\": \"17391\", \"perm\": \"8\", \"rowinfo\": \"[]\", \"seq\": 0}");
        host.run("data epbs_dataperm_roleuser {\"role\": 17370, \"user\": 2, \"usertype\": \"bos_user\"}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 17379, \"number\": \"DREG\", \"name\": \"编辑器分组\"}");
        // The role is seeded again under the same id, now with group 17379, so that the list's
        // group node 17379 shows it.
        host.run("data epbs_dataperm_role {\"id\": 17370, \"number\": \"DRE070\", \"name\": \"出纳\", \"type\": \"0\", \"group\": 17379}");
        listBehindLicence("epbs_dataperm_rolelist");
        host.run("node treeviewap 17379");
        host.run("select billlistap 17370");
        host.run("item toolbarap bar_copy");
        long copyTree = QueryServiceHelper.queryOne("epbs_dataperm_tree", "id", new QFilter("role.number", "=", "DRE070_copy").toArray()).getLong("id");
        // The copy's grant must point at the copy's own tree row, not at the tree row of DRE070.
        assertEquals(copyTree, QueryServiceHelper.queryOne("epbs_dataperm_assign", "permtree", new QFilter("role.number", "=", "DRE070_copy").toArray()).getLong("permtree"));
        host.run("close");
        host.run("select billlistap 17370");
        assertSaw(host.run("item toolbarap bar_delete"), "是否确认删除选中行？");
        host.run("confirm yes");
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_role", new QFilter("id", "=", 17370L).toArray()));
        // Deleting the role from the list must take along its tree, grants and user rows, each
        // checked by role id 17370.
        for (String part : new String[]{"epbs_dataperm_tree", "epbs_dataperm_assign", "epbs_dataperm_roleuser"}) {
            assertFalse(QueryServiceHelper.exists(part, new QFilter("role", "=", 17370L).toArray()), part);
        }
    }

    @Test
    void aRoleEditedAgainFromTheListShowsItsModelsRightPageAgain() {
        roleWithModels(17390, "DRE090", 17301);
        host.run("data epbs_dataperm_rolegroup {\"id\": 17379, \"number\": \"DREG\", \"name\": \"编辑器分组\"}");
        host.run("data epbs_dataperm_role {\"id\": 17390, \"number\": \"DRE090\", \"name\": \"出纳\", \"type\": \"0\", \"group\": 17379}");
        listBehindLicence("epbs_dataperm_rolelist");
        host.run("node treeviewap 17379");
        // The second pass checks that a role edited again from the list still opens its model's
        // right page.
        for (int i = 0; i < 2; i++) {
            host.run("select billlistap 17390");
            host.run("item toolbarap bar_edit");
            assertSaw(host.run("node treeviewap 17301"), "opened: epbs_dataperm_rightauth");
            host.run("close");
        }
    }

    @Test
    void rowsNeedAFlagAndAMemberAndNoTwinWhileATabGoesAfterConfirmation() {
        // With only the Entity group in the model's setting, the tab dialog is confirmed without
        // any choice.
        host.run("data epbs_auth_set {\"model\": 17301, \"appnum\": \"epbs\", \"authtype\": \"1\", \"authbiz\": 1, \"enable\": \"1\", \"entryentity\": ["
                + "{\"group\": 17391, \"entitynumber\": \"epbs_dimension\", \"dimnumber\": \"Entity\"}]}");
        roleWithModels(17380, "DRE080", 17301);
        host.run("open epbs_dataperm_role status=edit roleId=17380L");
        host.run("node treeviewap 17301");
        host.run("click btn_addnewtab");
        host.run("click btnok");
        host.run("item advcontoolbarap addnewentry");
        // A new row starts with write ticked.
        assertSaw(host.run("show"), "write=true");
        // A row without a member blocks the save.
        assertSaw(host.run("item toolbarap btn_save"), "tip: 第1行存在未配置成员数据。");
        // Both rows pick the same member E01, which makes them twins.
        for (int row = 0; row < 2; row++) {
            if (row > 0) {
                host.run("item advcontoolbarap addnewentry");
            }
            host.run("select entryentity #" + row);
            host.run("click number_dim0");
            host.run("select billlistap 17342");
            host.run("click btn_sure");
        }
        assertSaw(host.run("item toolbarap btn_save"), "tip: 第1行与第2行记录相同。");
        host.run("select entryentity #1");
        host.run("item advcontoolbarap deleteentry");
        host.run("set entryentity.write 0 false");
        // After the twin is removed and write is cleared, the row has no flag and the save is
        // refused. Nothing has been saved yet.
        assertSaw(host.run("item toolbarap btn_save"), "tip: 第1行未勾选权限项。");
        assertEquals(List.of(), assigns("DRE080"));
        host.run("set entryentity.read 0 true");
        assertSaw(host.run("item toolbarap btn_save"), "保存成功");
        assertEquals(List.of("17301:17391:4:E01"), assigns("DRE080"));

        // Removing the tab after confirmation and saving deletes the grant that the earlier save
        // stored.
        host.run("click btn_deletetab");
        host.run("confirm yes");
        host.run("item toolbarap btn_save");
        assertEquals(List.of(), assigns("DRE080"));
        host.run("close");
    }
}
