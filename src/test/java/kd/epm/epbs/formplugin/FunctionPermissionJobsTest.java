package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Function permissions (permission/fun): role list, role assignment forms.
 */
class FunctionPermissionJobsTest extends HostTestSupport {

    /**
     * Creates the form straight from a show parameter carrying one custom parameter, as its caller
     * would open it.
     */
    private void formBehindLicence(String formId, String key, String value) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(key, value);
        host.createView(parameter, null);
    }

    /** The function-permission log rows of a user (or role) number: "model operation". */
    private static List<String> permLog(String number) {
        // Sorted, so the order of logging does not matter.
        return QueryServiceHelper.query("epbs_functionpermlog", "modelid,operation", new QFilter("usernumber", "=", number).toArray())
                .stream().map(r -> r.getLong("modelid") + " " + r.getString("operation")).sorted().collect(Collectors.toList());
    }

    private static List<String> opLog(String description) {
        return QueryServiceHelper.query("bos_log_operation", "opname", new QFilter("opdescription", "=", description).toArray())
                .stream().map(r -> r.getString("opname")).collect(Collectors.toList());
    }

    private static List<String> roles(long userId) {
        // Roles as org:role, ordered by org then role.
        return QueryServiceHelper.query("perm_userrole", "role.id roleid,org.id orgid", new QFilter("user.id", "=", userId).toArray(), "orgid,roleid")
                .stream().map(r -> r.getString("orgid") + ":" + r.getString("roleid")).collect(Collectors.toList());
    }

    /** A list behind the licence check, with the parameters its list plug-in sets in preOpenForm. */
    private void listBehindLicence(String entity, String... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        // params come in key-value pairs; an odd count ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam(params[i], params[i + 1]);
        }
        host.createView(parameter, null);
    }

    @Test
    void roleListEnablesDisablesCopiesAndDeletesWithLogs() {
        // Role ids are strings here, not numbers.
        host.run("data perm_role {\"id\": \"RL1\", \"number\": \"rl_modeller\", \"name\": \"建模员\", \"enable\": \"1\"}");
        host.run("data perm_role {\"id\": \"RL2\", \"number\": \"rl_viewer\", \"name\": \"查看员\", \"enable\": \"1\"}");
        listBehindLicence("perm_role");
        host.run("select billlistap RL1");
        host.run("item toolbarap tbldisable");
        // Disabling writes enable 0 at once.
        assertEquals("0", QueryServiceHelper.queryOne("perm_role", "enable", new QFilter("id", "=", "RL1").toArray()).getString("enable"));
        host.run("item toolbarap tblenable");
        host.run("item toolbarap tblcopy");
        assertSaw(host.run("show"), "number=rl_modeller_copy");
        host.run("select billlistap RL2");
        host.run("item toolbarap tbldel");

        // Only enabling and disabling are logged under rl_modeller; the copy has its own number.
        assertEquals(List.of("17299999999 启用角色", "17299999999 禁用角色"), permLog("rl_modeller"));
        // Each operation is also logged under its description in the platform operation log.
        assertEquals(List.of("禁用"), opLog("编码rl_modeller禁用成功。"));
        assertEquals(List.of("启用"), opLog("编码rl_modeller启用成功。"));
        assertEquals(List.of("复制"), opLog("编码rl_modeller复制成功。"));
        assertEquals(List.of("删除"), opLog("编码rl_viewer删除成功。"));
    }

    @Test
    void rolesOfAUserPerModelAreSavedAndLoggedOnlyWithAChosenModel() {
        host.run("data bos_user {\"id\": 31, \"number\": \"ua_wang\", \"name\": \"王五\"}");
        host.run("data epbs_model {\"id\": 3101, \"shownumber\": \"UA1\", \"name\": \"合并体系\"}");
        host.run("data epbs_model {\"id\": 3102, \"shownumber\": \"UA2\", \"name\": \"预算体系\"}");
        host.run("data perm_role {\"id\": \"UR1\", \"number\": \"ua_modeller\", \"name\": \"建模员\"}");
        host.run("data perm_role {\"id\": \"UR2\", \"number\": \"ua_viewer\", \"name\": \"查看员\"}");
        host.run("data perm_userrole {\"user\": 31, \"role\": \"UR1\", \"org\": 3101}");
        formBehindLicence("epbs_perm_user_assignrole", "userId", "31");
        assertSaw(host.run("show"), "list_role: role_identity=UR1 role_number=建模员");
        // A model typed into row 1 is not yet chosen: the save is refused and the roles stay.
        host.run("set list_org.dim_number 1 3102");
        assertSaw(host.run("item toolbarap baritem_save"), "error: 请选择体系");
        assertEquals(List.of("3101:UR1"), roles(31));

        // Model 3101 trades UR1 for UR2 and model 3102 gets UR1; every change is logged under the
        // user's number.
        host.run("select list_org #0");
        host.run("set list_role.role_number 1 UR2");
        // Setting 0 clears the row's role.
        host.run("set list_role.role_number 0 0");
        host.run("select list_org #1");
        host.run("set list_role.role_number 0 UR1");
        host.run("item toolbarap baritem_save");
        assertEquals(List.of("3101:UR2", "3102:UR1"), roles(31));
        assertEquals(List.of("3101 分配角色(ua_viewer/查看员)", "3101 取消分配角色(ua_modeller/建模员)", "3102 分配角色(ua_modeller/建模员)"),
                permLog("ua_wang"));
    }

    /** The assign-role page checks its licence as it opens; the direct-permission page opens on the user and his models. */
    @Test
    void userListOpensTheAssignPagesOfTheTickedUser() {
        host.run("data bos_user {\"id\": 32, \"number\": \"ua_li\", \"name\": \"李四\"}");
        host.run("data epbs_model {\"id\": 3201, \"shownumber\": \"UL32\", \"name\": \"合并体系\"}");
        // These name the forms behind the two buttons and the model ids the permission page shows.
        listBehindLicence("epbs_perm_user", "formShowParam_formName_assignRole", "epbs_perm_user_assignrole",
                "formShowParam_formName_assignPerm", "epbs_perm_user_assignperm", "FormShowParam_dimensionObjIds", "3201");
        host.run("select billlistap 32");
        assertSaw(host.run("item toolbarap btn_assignrole"), "refused: epbs_perm_user_assignrole: 应用“epbs”的“epbs_perm_user_assignrole”没有可用的许可");
        host.run("close");
        assertSaw(host.run("item toolbarap btn_assignperm"), "opened: epbs_perm_user_assignperm");
        // orgRow finds the model's row, so the test does not depend on row order.
        host.run("select orglist #" + orgRow(3201));
        List<String> page = host.run("show");
        assertSaw(page, "user = 李四");
        assertSaw(page, "btn_addnode enabled");
    }

    @Test
    void usersOfARoleAreSavedAndLoggedPerModel() {
        host.run("data bos_user {\"id\": 41, \"number\": \"ru_zhao\", \"name\": \"赵六\"}");
        host.run("data bos_user {\"id\": 42, \"number\": \"ru_qian\", \"name\": \"钱七\"}");
        host.run("data epbs_model {\"id\": 4101, \"shownumber\": \"RU1\", \"name\": \"合并体系\"}");
        host.run("data epbs_model {\"id\": 4102, \"shownumber\": \"RU2\", \"name\": \"预算体系\"}");
        host.run("data perm_role {\"id\": \"RR1\", \"number\": \"ru_modeller\", \"name\": \"建模员\"}");
        host.run("data perm_userrole {\"user\": 41, \"role\": \"RR1\", \"org\": 4101}");
        host.run("data perm_userrole {\"user\": 41, \"role\": \"RR1\", \"org\": 4102}");
        host.run("open epbs_perm_roleorguser roleId=RR1");
        // Row 1 of the model list is 4102; adding user 42 there logs only that assignment.
        host.run("select orglist #1");
        host.run("set userlist.user 1 42");
        host.run("item toolbarap bar_save");
        assertEquals(List.of("4102 分配角色(ru_modeller/建模员)"), permLog("ru_qian"));

        host.run("open epbs_perm_roleuserorg roleId=RR1");
        host.run("select userlist #0");
        // Clearing the second model of user 41 removes 4102 and logs its cancellation.
        host.run("set orglist.org 1 0");
        host.run("item toolbarap bar_save");
        assertEquals(List.of("4101:RR1"), roles(41));
        assertEquals(List.of("4102 取消分配角色(ru_modeller/建模员)"), permLog("ru_zhao"));
    }

    /** A second save in the same role-user-model form: the model taken off is logged once (DB models were added twice). */
    @Test
    void aSecondSaveLogsEachUndistributedModelOnce() {
        host.run("data bos_user {\"id\": 51, \"number\": \"ss_sun\", \"name\": \"孙八\"}");
        host.run("data bos_user {\"id\": 52, \"number\": \"ss_zhou\", \"name\": \"周九\"}");
        host.run("data perm_role {\"id\": \"SR1\", \"number\": \"ss_modeller\", \"name\": \"建模员\"}");
        // User 51 holds SR1 in three models; user 52 shares 5103.
        for (int m = 5101; m <= 5103; m++) {
            host.run("data epbs_model {\"id\": " + m + ", \"shownumber\": \"SS" + m + "\", \"name\": \"体系\"}");
            host.run("data perm_userrole {\"user\": 51, \"role\": \"SR1\", \"org\": " + m + "}");
        }
        host.run("data perm_userrole {\"user\": 52, \"role\": \"SR1\", \"org\": 5103}");
        host.run("open epbs_perm_roleuserorg roleId=SR1");
        host.run("select userlist #0");
        host.run("set orglist.org 2 0");
        host.run("item toolbarap bar_save");
        host.run("set orglist.org 1 0");
        // The second save clears 5102 after the first cleared 5103.
        host.run("item toolbarap bar_save");
        assertEquals(List.of("5102 取消分配角色(ss_modeller/建模员)", "5103 取消分配角色(ss_modeller/建模员)"), permLog("ss_sun"));
    }

    @Test
    void userListOpensTheDataPagesOfOneOtherUserOrAGroup() {
        host.run("data bos_user {\"id\": 61, \"number\": \"ul_wu\", \"name\": \"吴十\"}");
        // A type 1 data role with the same id as user 61 makes his page open with roleId; user 2
        // has none and opens without it.
        host.run("data epbs_dataperm_role {\"id\": 61, \"number\": \"ul_wu\", \"name\": \"吴十\", \"type\": \"1\"}");
        // the current user (1) administers a model: the user's own data role opens for him
        host.run("data epbs_model {\"id\": 6101, \"shownumber\": \"UL1\", \"name\": \"合并体系\"}");
        host.run("data epbs_model_admin {\"model\": 6101, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"1\"}");
        listBehindLicence("epbs_perm_user");
        assertSaw(host.run("item toolbarap btn_allocdataperm"), "tip: 请先勾选“用户”。");
        // Two users are ticked, and the data-role page wants exactly one.
        host.run("select billlistap 1 61");
        assertSaw(host.run("item toolbarap btn_allocdatarole"), "tip: 只能选择一个用户。");
        host.run("select billlistap 1");
        assertSaw(host.run("item toolbarap btn_allocdataperm"), "error: 不允许给自己授权。");
        host.run("select billlistap 2");
        assertSaw(host.run("item toolbarap btn_allocdataperm"), "opened: epbs_dataperm_role {dataRoleType=1, authTypeId=2}");
        host.run("close");
        host.run("select billlistap 61");
        assertSaw(host.run("item toolbarap btn_allocdataperm"), "opened: epbs_dataperm_role {dataRoleType=1, authTypeId=61, roleId=61}");
        host.run("close");
        assertSaw(host.run("item toolbarap btn_allocdatarole"), "opened: epbs_userassigndatarole {authTypeId=61, authType=user}");
        host.run("close");
        assertSaw(host.run("item toolbarap btn_allocusrgrpdatarole"), "tip: 请先选中“用户组”节点。");
        host.run("node treeview 8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        // A node other than a user group still refuses the group buttons.
        assertSaw(host.run("item toolbarap btn_allocusrgrpdataperm"), "tip: 请先选中“用户组”节点。");
        host.run("node treeview 901-g");
        // Node 901-g opens the page for group id 901.
        assertSaw(host.run("item toolbarap btn_allocusrgrpdatarole"), "opened: epbs_userassigndatarole {authTypeId=901, authType=usergroup}");
    }

    /** A cloud, its app, two entities with their items; the role RE1 holds the model's modify item. */
    private void roleEditorData() {
        host.run("data bos_devportal_bizcloud {\"id\": \"RC\", \"number\": \"RC\", \"name\": \"企业绩效云\"}");
        host.run("data bos_devportal_bizapp {\"id\": \"RA\", \"number\": \"epbs\", \"name\": \"EPM基础服务\", \"bizcloud\": \"RC\"}");
        host.run("data bos_entityobject {\"id\": \"RE_M\", \"number\": \"epbs_model\", \"name\": \"体系\", \"bizappid\": \"RA\"}");
        host.run("data bos_entityobject {\"id\": \"RE_A\", \"number\": \"epbs_apptype\", \"name\": \"应用分类\", \"bizappid\": \"RA\"}");
        host.run("data perm_permitem {\"id\": \"4715a0df000000ac\", \"number\": \"modify\", \"name\": \"修改\"}");
        host.run("data perm_permitem {\"id\": \"4715e1f1000000ac\", \"number\": \"delete\", \"name\": \"删除\"}");
        host.run("data perm_functionperm {\"id\": 9001, \"entitytypeid\": \"epbs_model\", \"permitemid\": \"4715a0df000000ac\"}");
        host.run("data perm_functionperm {\"id\": 9002, \"entitytypeid\": \"epbs_model\", \"permitemid\": \"4715e1f1000000ac\"}");
        host.run("data perm_functionperm {\"id\": 9003, \"entitytypeid\": \"epbs_apptype\", \"permitemid\": \"4715e1f1000000ac\"}");
        host.run("data perm_role {\"id\": \"RE1\", \"number\": \"re_modeller\", \"name\": \"建模员\", \"enable\": \"1\"}");
        // RE1 starts with only modify on epbs_model.
        host.run("data perm_roleperm {\"id\": 9010, \"roleid\": \"RE1\", \"entryentity\": [{\"bizappid\": \"RA\", \"entitytypeid\": \"epbs_model\", \"permitemid\": \"4715a0df000000ac\"}]}");
    }

    @Test
    void roleEditorSavesTheTickedItemsWithTheirLogAndLogsDisabling() {
        roleEditorData();
        host.run("open epbs_perm_role status=edit pkId=RE1");
        // The cloud, app and entity nodes are expanded in turn before the entity's items are
        // listed; item keys read entity|item@app#permitem.
        host.run("node tree_funcperm RC#cloud");
        host.run("node tree_funcperm RA#app");
        host.run("node tree_funcperm RE_M|epbs_model@RA#entity");
        List<String> tree = host.run("show");
        assertSaw(tree, "- 修改 (epbs_model|4715a0df000000ac@RA#permitem) [x]");
        assertSaw(tree, "- 删除 (epbs_model|4715e1f1000000ac@RA#permitem)");
        host.run("check tree_funcperm epbs_model|4715e1f1000000ac@RA#permitem");
        // Delete is ticked and modify unticked, so the save keeps delete alone and logs one grant
        // and one cancellation.
        host.run("check tree_funcperm epbs_model|4715a0df000000ac@RA#permitem off");
        host.run("item toolbarap bar_save");
        assertEquals(List.of("epbs_model|4715e1f1000000ac"), BusinessDataServiceHelper.loadSingle("perm_roleperm", "id", new QFilter("roleid", "=", "RE1").toArray())
                .getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("entitytypeid") + "|" + r.getString("permitemid")).collect(Collectors.toList()));
        host.run("item toolbarap bar_disable");
        // Disabling adds its own log row; the three are compared sorted.
        assertEquals(List.of("17299999999 禁用角色", "17299999999 角色分配权限", "17299999999 角色取消分配权限"), permLog("re_modeller"));
        assertEquals(List.of("保存", "禁用"), opLog("编码re_modeller保存成功。"));
    }

    @Test
    void roleListOpensTheSuitesRoleEditor() {
        roleEditorData();
        // The app and dimension parameters make tbledit open the suite's editor with the role's
        // items ticked.
        listBehindLicence("perm_role", "FormShowParam_appNum", "epbs", "FormShowParam_dimension", "DIM_EPBS_MODEL");
        host.run("select billlistap RE1");
        assertSaw(host.run("item toolbarap tbledit"), "opened: epbs_perm_role");
        host.run("node tree_funcperm RC#cloud");
        host.run("node tree_funcperm RA#app");
        host.run("node tree_funcperm RE_M|epbs_model@RA#entity");
        assertSaw(host.run("show"), "- 修改 (epbs_model|4715a0df000000ac@RA#permitem) [x]");
        host.run("close");
        // The number link opens the same editor.
        assertSaw(host.run("link number 0"), "opened: epbs_perm_role");
    }

    /** Without budget models the editor is on the new budget pages: the search filtered the suite's own entities away. */
    @Test
    void roleEditorSearchFindsTheSuitesEntities() {
        roleEditorData();
        host.run("open epbs_perm_role status=edit pkId=RE1");
        host.run("search searchap 删除");
        List<String> tree = host.run("show");
        // The search lists delete under both entities of the app.
        assertSaw(tree, "- 删除 (epbs_apptype|4715e1f1000000ac@RA#permitem)");
        assertSaw(tree, "- 删除 (epbs_model|4715e1f1000000ac@RA#permitem)");
    }

    @Test
    void directPermissionsOfAUserInAnAdministeredModelAreSavedAndLogged() {
        roleEditorData();
        host.run("data bos_user {\"id\": 71, \"number\": \"dp_zheng\", \"name\": \"郑一\"}");
        host.run("data epbs_model {\"id\": 7101, \"shownumber\": \"DP1\", \"name\": \"合并体系\"}");
        host.run("data perm_userperm {\"user\": 71, \"org\": 7101, \"dimtype\": \"DIM_EPBS_MODEL\", \"app\": \"RA\", \"entity\": \"epbs_model\", \"permitem\": \"4715a0df000000ac\"}");
        host.run("open epbs_perm_user_assignperm userId=71 FormShowParam_dimensionObjIds=7101");
        host.run("select orglist #" + orgRow(7101));
        assertSaw(host.run("show"), "- 体系 修改 (epbs_model|4715a0df000000ac@RA#permitem)");
        host.run("node tree_allfunctionperm RC#cloud");
        host.run("node tree_allfunctionperm RA#app");
        // Ticking the apptype entity adds its only item, delete, to the user.
        host.run("check tree_allfunctionperm RE_A|epbs_apptype@RA#entity");
        host.run("click btn_addnode");
        host.run("check tree_userperm epbs_model|4715a0df000000ac@RA#permitem");
        // Modify is removed, so only apptype delete is saved, with one grant and one cancellation
        // logged.
        host.run("click btn_delnode");
        host.run("item tbmain baritem_save");
        assertEquals(List.of("epbs_apptype|4715e1f1000000ac"), QueryServiceHelper.query("perm_userperm", "entity,permitem",
                new QFilter("user", "=", 71L).toArray()).stream().map(r -> r.getString("entity") + "|" + r.getString("permitem")).collect(Collectors.toList()));
        assertEquals(List.of("7101 取消用户直接授权", "7101 用户直接授权"), permLog("dp_zheng"));
    }

    /** The platform keeps an entity object under its number: the report names the entity of a saved item. */
    @Test
    void systemPermReportListsADirectPermissionSavedOnTheUserPage() {
        roleEditorData();
        host.run("data bos_entityobject {\"id\": \"epbs_model\", \"number\": \"epbs_model\", \"name\": \"体系\", \"bizappid\": \"RA\"}");
        host.run("data bos_user {\"id\": 73, \"number\": \"dr_feng\", \"name\": \"冯二\"}");
        host.run("data epbs_model {\"id\": 7301, \"shownumber\": \"DR1\", \"name\": \"报表体系\", \"srcappnum\": \"epbs\"}");
        host.run("open epbs_perm_user_assignperm userId=73 FormShowParam_dimensionObjIds=7301 app=epbs");
        host.run("select orglist #" + orgRow(7301));
        host.run("node tree_allfunctionperm RC#cloud");
        host.run("node tree_allfunctionperm RA#app");
        host.run("node tree_allfunctionperm RE_M|epbs_model@RA#entity");
        host.run("check tree_allfunctionperm epbs_model|4715e1f1000000ac@RA#permitem");
        host.run("click btn_addnode");
        host.run("item tbmain baritem_save");
        host.run("close");
        host.run("open epbs_systemperm_rpt app=epbs");
        host.run("set model 7301");
        host.run("item toolbarap refresh");
        List<String> report = host.run("show");
        // One row: the delete item just saved, shown as granted directly.
        assertSaw(report, "reportlistap: 1 rows");
        assertSaw(report, "username=冯二 usernumber=dr_feng entityname=体系 permitemname=删除 sourcerole=直接授权 ");
        assertEquals(List.of("7301 用户直接授权"), permLog("dr_feng"));
    }

    /** Models 72 and 7202, the user administering 7202 only: model 72 is not his (its id is the start of the other's). */
    @Test
    void itemsCanBeAddedOnlyInAdministeredModels() {
        host.run("data epbs_model {\"id\": 72, \"shownumber\": \"DP72\", \"name\": \"体系72\"}");
        host.run("data epbs_model {\"id\": 7202, \"shownumber\": \"DP7202\", \"name\": \"体系7202\"}");
        host.run("open epbs_perm_user_assignperm userId=2 FormShowParam_dimensionObjIds=7202");
        host.run("select orglist #" + orgRow(7202));
        assertSaw(host.run("show"), "btn_addnode enabled");
        host.run("select orglist #" + orgRow(72));
        // The add button is on only in administered models.
        assertSaw(host.run("show"), "btn_addnode disabled");
    }

    /** User 81 holds role R1 (view, edit) and a direct delete and view; user 82 holds R1 with edit disabled. */
    @Test
    void systemPermReportMergesDirectAndRolePermissionsLessTheDisabledOnes() {
        for (String line : List.of(
                "bos_user {\"id\": 81, \"number\": \"u81\", \"name\": \"王五\"}",
                "bos_user {\"id\": 82, \"number\": \"u82\", \"name\": \"赵六\"}",
                "bos_devportal_bizapp {\"id\": \"RA\", \"number\": \"epbs\", \"name\": \"EPM基础服务\", \"bizcloud\": \"RC\"}",
                "bos_devportal_bizapp {\"id\": \"APP_BASE\", \"number\": \"base\", \"name\": \"基础服务\"}",
                "epbs_model {\"id\": 8101, \"shownumber\": \"M81\", \"name\": \"体系81\", \"srcappnum\": \"epbs\"}",
                "bos_entityobject {\"id\": \"RE_M\", \"number\": \"epbs_model\", \"name\": \"体系\", \"bizappid\": \"RA\"}",
                "bos_entityobject {\"id\": \"SE_D\", \"number\": \"epbs_dimension\", \"name\": \"维度\"}",
                "perm_permitem {\"id\": \"P_VIEW\", \"name\": \"查看\"}",
                "perm_permitem {\"id\": \"P_EDIT\", \"name\": \"修改\"}",
                "perm_permitem {\"id\": \"P_DEL\", \"name\": \"删除\"}",
                "perm_role {\"id\": \"R1\", \"number\": \"r_modeller\", \"name\": \"建模员\", \"enable\": \"1\", \"bizdomain\": \"RA\"}",
                "perm_roleperm {\"roleid\": \"R1\", \"entryentity\": [{\"bizappid\": \"RA\", \"entitytypeid\": \"RE_M\", \"permitemid\": \"P_VIEW\"},"
                        + " {\"bizappid\": \"RA\", \"entitytypeid\": \"RE_M\", \"permitemid\": \"P_EDIT\"}]}",
                "perm_userrole {\"user\": 81, \"role\": \"R1\", \"org\": 8101, \"dimtype\": \"DIM_EPBS_MODEL\"}",
                "perm_userrole {\"user\": 82, \"role\": \"R1\", \"org\": 8101, \"dimtype\": \"DIM_EPBS_MODEL\"}",
                "perm_userperm {\"user\": 81, \"org\": 8101, \"dimtype\": \"DIM_EPBS_MODEL\", \"app\": \"RA\", \"entity\": \"SE_D\", \"permitem\": \"P_DEL\"}",
                "perm_userperm {\"user\": 81, \"org\": 8101, \"dimtype\": \"DIM_EPBS_MODEL\", \"app\": \"RA\", \"entity\": \"RE_M\", \"permitem\": \"P_VIEW\"}",
                "perm_disfunperm {\"user\": 82, \"org\": 8101, \"dimtype\": \"DIM_EPBS_MODEL\", \"bizapp\": \"RA\", \"entitytype\": \"RE_M\", \"permitem\": \"P_EDIT\"}")) {
            host.run("data " + line);
        }
        host.run("open epbs_systemperm_rpt app=epbs");
        host.run("set model 8101");
        host.run("item toolbarap refresh");
        List<String> byUser = host.run("show");
        // Four rows: user 81's direct delete, his view held both ways, his edit through R1, and
        // user 82's view, his edit being disabled.
        assertSaw(byUser, "reportlistap: 4 rows");
        assertSaw(byUser, "username=王五 usernumber=u81 entityname=维度 permitemname=删除 sourcerole=直接授权 ");
        // A view held both directly and through R1 lists both sources in one row, split by a line
        // break.
        assertSaw(byUser, "username=王五 usernumber=u81 entityname=体系 permitemname=查看 sourcerole=直接授权;\\nr_modeller ");
        assertSaw(byUser, "username=王五 usernumber=u81 entityname=体系 permitemname=修改 sourcerole=r_modeller ");
        assertSaw(byUser, "username=赵六 usernumber=u82 entityname=体系 permitemname=查看 sourcerole=r_modeller ");

        host.run("set queryselect byrole");
        List<String> byRole = host.run("show");
        // By role, each item of R1 is one row naming every user holding it; the disabled edit
        // keeps user 82 off the edit row.
        assertSaw(byRole, "reportlistap: 2 rows");
        assertSaw(byRole, "rolenumber=r_modeller roleremark= entityname=体系 permitemname=查看 permitemid=epbs_model (P_VIEW) sourceusername=王五;\\n赵六 ");
        assertSaw(byRole, "rolenumber=r_modeller roleremark= entityname=体系 permitemname=修改 permitemid=epbs_model (P_EDIT) sourceusername=王五 ");
        // each query logged
        assertEquals(2, QueryServiceHelper.query("bos_log_operation", "opname", new QFilter("bizobjid", "=", "epbs_systemperm_rpt").toArray()).size());

        // in a model where nobody holds a role, the user's direct permissions less the disabled one
        host.run("data epbs_model {\"id\": 8102, \"shownumber\": \"M82\", \"name\": \"体系82\", \"srcappnum\": \"epbs\"}");
        host.run("data perm_userperm {\"user\": 82, \"org\": 8102, \"dimtype\": \"DIM_EPBS_MODEL\", \"app\": \"RA\", \"entity\": \"RE_M\", \"permitem\": \"P_VIEW\"}");
        host.run("data perm_userperm {\"user\": 82, \"org\": 8102, \"dimtype\": \"DIM_EPBS_MODEL\", \"app\": \"RA\", \"entity\": \"RE_M\", \"permitem\": \"P_EDIT\"}");
        host.run("data perm_disfunperm {\"user\": 82, \"org\": 8102, \"dimtype\": \"DIM_EPBS_MODEL\", \"bizapp\": \"RA\", \"entitytype\": \"RE_M\", \"permitem\": \"P_EDIT\"}");
        host.run("set queryselect byuser");
        host.run("set model 8102");
        host.run("item toolbarap refresh");
        List<String> direct = host.run("show");
        // With no roles in 8102, user 82 keeps his direct view and loses the disabled edit.
        assertSaw(direct, "reportlistap: 1 rows");
        assertSaw(direct, "username=赵六 usernumber=u82 entityname=体系 permitemname=查看 sourcerole=直接授权 ");
    }

    private int orgRow(long modelId) {
        List<String> ids = host.current().getModel().getEntryEntity("orglist").stream().map(r -> r.getString("org_id")).collect(Collectors.toList());
        // -1 when the model is not listed.
        return ids.indexOf(String.valueOf(modelId));
    }
}
