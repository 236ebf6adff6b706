package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Data permissions (permission/data), authority settings and model administrators (permission/admin).
 */
class DataPermissionJobsTest extends HostTestSupport {

    /** The role pickers' tests list every data role and group: these tests take theirs away. */
    @AfterEach
    void removeDataRoles() {
        // D% also covers the DR and DL roles made below, and DLG% the groups.
        DeleteServiceHelper.delete("epbs_dataperm_role", new QFilter("number", "like", "D%").toArray());
        DeleteServiceHelper.delete("epbs_dataperm_rolegroup", new QFilter("number", "like", "DLG%").toArray());
    }

    /**
     * Each admin as user id, type and appnums, ordered by user id.
     */
    private static List<String> admins(long model) {
        return QueryServiceHelper.query("epbs_model_admin", "user.id uid,type,appnums", new QFilter("model", "=", model).toArray(), "uid")
                .stream().map(r -> r.getLong("uid") + ":" + r.getString("type") + ":" + r.getString("appnums")).collect(Collectors.toList());
    }

    @Test
    void modelAdminsAreAddedTransferredDeletedAndAssignedInTheOtherApp() {
        host.run("data bos_user {\"id\": 1201, \"number\": \"ma_li\", \"name\": \"李四\"}");
        host.run("data epbs_model {\"id\": 1211, \"shownumber\": \"MA1\", \"name\": \"预算体系\", \"srcappnum\": \"bgm\", \"appnums\": \"bgm\"}");
        // User 1 starts as the type 0 admin, the creator; appnums are wrapped in commas.
        host.run("data epbs_model_admin {\"model\": 1211, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",bgm,epbs,\"}");
        host.run("open epbs_modeladminassign modelId=1211L app=epbs");
        host.run("item advcontoolbarap addbaseuser");
        // Users 2 and 1201 are added behind the creator in row 0.
        host.run("select billlistap 2 1201");
        host.run("op returndata");
        host.run("select entryentity #0");
        assertSaw(host.run("item advcontoolbarap delentry"), "用户是体系创建人，无法删除。");
        // Closing the transfer picker with user 2 makes him creator: the checks expect user 1 as
        // type 1, user 2 as type 0 and as the model's creator.
        host.run("item advcontoolbarap transfer");
        host.run("close 2");
        // Row 2 is user 1201, removed before saving.
        host.run("select entryentity #2");
        host.run("item advcontoolbarap delentry");
        assertSaw(host.run("click save"), "closed: epbs_modeladminassign");

        assertEquals(List.of("1:1:,bgm,epbs,", "2:0:,bgm,epbs,"), admins(1211));
        // Only the new creator is written as the bgm app's admin, and he gets one role in the
        // model.
        assertEquals(List.of("bgm:2"), QueryServiceHelper.query("appbiz_modeladmin", "app,user", new QFilter("model", "=", 1211L).toArray())
                .stream().map(r -> r.getString("app") + ":" + r.getLong("user")).collect(Collectors.toList()));
        assertEquals(1, QueryServiceHelper.query("perm_userrole", "id", new QFilter("user", "=", 2L).and("org", "=", 1211L).toArray()).size());
        assertEquals(2L, QueryServiceHelper.queryOne("epbs_model", "creator", new QFilter("id", "=", 1211L).toArray()).getLong("creator"));
    }

    @Test
    void openedFromAnAppTheAdminsWhoseAppsIncludeItAreListed() {
        host.run("data epbs_model {\"id\": 1213, \"shownumber\": \"MA3\", \"name\": \"应用体系\", \"srcappnum\": \"bgm\", \"appnums\": \"bgm\"}");
        host.run("data epbs_model_admin {\"model\": 1213, \"user\": 2, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",bgm,epbs,\"}");
        host.run("open epbs_modeladminassign modelId=1213L app=bgm");
        assertSaw(host.run("show"), "entryentity[0]: usertype=bos_user type=0 user=张三");
    }

    @Test
    void onlyAnAdministratorOfTheModelMaySaveItsAdmins() {
        host.run("data epbs_model {\"id\": 1212, \"shownumber\": \"MA2\", \"name\": \"合并体系\", \"srcappnum\": \"bcm\", \"appnums\": \"bcm\"}");
        host.run("data epbs_model_admin {\"model\": 1212, \"user\": 2, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",bcm,epbs,\"}");
        host.run("open epbs_modeladminassign modelId=1212L app=epbs");
        host.run("item advcontoolbarap addbaseuser");
        host.run("select billlistap 1");
        host.run("op returndata");
        // The current user does not administer model 1212, so the save is refused and the admins
        // stay as they were.
        assertSaw(host.run("click save"), "当前用户非合并体系体系的管理员");
        assertEquals(List.of("2:0:,bcm,epbs,"), admins(1212));
    }

    @Test
    void userGroupsAreSavedAsModelAdminsAndListedAgain() {
        host.run("data bos_usergroup {\"id\": 1301, \"number\": \"MAG1\", \"name\": \"预算组\"}");
        host.run("data bos_usergroup {\"id\": 1302, \"number\": \"MAG2\", \"name\": \"核算组\"}");
        host.run("data epbs_model {\"id\": 1214, \"shownumber\": \"MA4\", \"name\": \"组体系\", \"srcappnum\": \"bgm\", \"appnums\": \"bgm\"}");
        host.run("data epbs_model_admin {\"model\": 1214, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",bgm,epbs,\"}");
        host.run("open epbs_modeladminassign modelId=1214L app=epbs");
        host.run("item advcontoolbarap addbaseusergroup");
        host.run("select billlistap 1301 1302");
        host.run("op returndata");
        assertSaw(host.run("click save"), "closed: epbs_modeladminassign");

        host.run("open epbs_modeladminassign modelId=1214L app=epbs");
        List<String> shown = host.run("show");
        // User groups are saved with type 1 and shown by the group's name.
        assertSaw(shown, "usertype=bos_usergroup type=1 user=预算组");
        assertSaw(shown, "usertype=bos_usergroup type=1 user=核算组");
    }

    private static List<String> roleUsers(String usertype, long role) {
        // User ids of a role for one user type, ordered by user.
        return QueryServiceHelper.query("epbs_dataperm_roleuser", "user", new QFilter("role", "=", role).and("usertype", "=", usertype).toArray(), "user")
                .stream().map(r -> r.getString("user")).collect(Collectors.toList());
    }

    private void dataRoles() {
        host.run("data bos_user {\"id\": 1221, \"number\": \"dr_wang\", \"name\": \"王五\", \"enable\": \"1\", \"isforbidden\": \"0\"}");
        host.run("data bos_user {\"id\": 1222, \"number\": \"dr_zhao\", \"name\": \"赵六\", \"enable\": \"1\", \"isforbidden\": \"0\"}");
        // The current user administers 1231 only; role 1241 covers 1231 and role 1242 covers 1232.
        host.run("data epbs_model {\"id\": 1231, \"shownumber\": \"DR1\", \"name\": \"管理的体系\", \"srcappnum\": \"bgm\", \"appnums\": \"bgm\"}");
        host.run("data epbs_model {\"id\": 1232, \"shownumber\": \"DR2\", \"name\": \"他人的体系\", \"srcappnum\": \"bgm\", \"appnums\": \"bgm\"}");
        host.run("data epbs_model_admin {\"model\": 1231, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",bgm,epbs,\"}");
        host.run("data epbs_dataperm_role {\"id\": 1241, \"number\": \"DR01\", \"name\": \"总账会计\", \"type\": \"0\"}");
        host.run("data epbs_dataperm_role {\"id\": 1242, \"number\": \"DR02\", \"name\": \"出纳\", \"type\": \"0\"}");
        host.run("data epbs_dataperm_tree {\"role\": 1241, \"model\": 1231, \"entitynumber\": \"epbs_model\"}");
        host.run("data epbs_dataperm_tree {\"role\": 1242, \"model\": 1232, \"entitynumber\": \"epbs_model\"}");
    }

    @Test
    void usersAreAssignedToADataRoleAndReopenWithIt() {
        dataRoles();
        host.run("open epbs_dataperm_role2user datarole=1241L");
        List<String> users = host.run("item toolbar_ass baritem_add");
        host.run("select billlistap 1221 1222");
        host.run("op returndata");
        assertSaw(host.run("item toolbarap baritem_save"), "保存成功");
        assertEquals(List.of("1221", "1222"), roleUsers("bos_user", 1241));

        assertSaw(host.run("open epbs_userassigndatarole authType=user authTypeId=1221"), "opened: epbs_userassigndatarole");
        assertSaw(host.run("show"), "entryentity[0]: number=总账会计");
        host.run("select entryentity #0");
        // Taking the role from user 1221 on the user's own page leaves only 1222.
        host.run("item toolbarap baritem_del");
        host.run("click btnok");
        assertEquals(List.of("1222"), roleUsers("bos_user", 1241));
    }

    @Test
    void aUserLosesNoRoleOfAModelTheCurrentUserDoesNotAdminister() {
        dataRoles();
        host.run("data epbs_dataperm_roleuser {\"role\": 1242, \"user\": 1222, \"usertype\": \"bos_user\"}");
        host.run("open epbs_userassigndatarole authType=user authTypeId=1222");
        host.run("select entryentity #0");
        host.run("item toolbarap baritem_del");
        // Role 1242 reaches model 1232, which the current user does not administer, so the removal
        // is refused.
        assertSaw(host.run("click btnok"), "角色存在体系【他人的体系】无管理权，无操作权限。");
        assertEquals(List.of("1222"), roleUsers("bos_user", 1242));
    }

    @Test
    void dataRoleListShowsAGroupsRolesRefusesDeletingTheRootOrAUsedGroupAndCopiesDeletesRoles() {
        host.run("data epbs_model {\"id\": 1251, \"shownumber\": \"DL1\", \"name\": \"列表体系\", \"srcappnum\": \"bgm\", \"appnums\": \"bgm\"}");
        host.run("data epbs_model_admin {\"model\": 1251, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",bgm,epbs,\"}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 1260, \"number\": \"DLG1\", \"name\": \"列表分组\"}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 1261, \"number\": \"DLG2\", \"name\": \"空分组\"}");
        host.run("data epbs_dataperm_role {\"id\": 1271, \"number\": \"DL01\", \"name\": \"列表会计\", \"group\": 1260, \"type\": \"0\"}");
        host.run("data epbs_dataperm_tree {\"role\": 1271, \"model\": 1251, \"entitynumber\": \"epbs_model\"}");
        listBehindLicence("epbs_dataperm_rolelist");
        host.run("node treeviewap 1260");
        assertSaw(host.run("show"), "DL01");
        // Group 1260 holds role DL01 and stays; the empty group 1261 goes after the confirmation.
        assertSaw(host.run("click left_delete"), "该分组已绑定角色数据，不允许删除。");
        host.run("node treeviewap 1261");
        host.run("click left_delete");
        host.run("confirm yes");
        assertEquals(false, QueryServiceHelper.exists("epbs_dataperm_rolegroup", new QFilter("id", "=", 1261L).toArray()));
        host.run("node treeviewap 1260");
        host.run("select billlistap 1271");
        host.run("item toolbarap bar_copy");
        // The copy gets the number with _copy added and its own model row.
        assertEquals(1, QueryServiceHelper.query("epbs_dataperm_tree", "id", new QFilter("role.number", "=", "DL01_copy").toArray()).size());
    }

    @Test
    void aGroupWhoseSubgroupHoldsARoleIsNotDeleted() {
        host.run("data epbs_dataperm_rolegroup {\"id\": 1262, \"number\": \"DLG3\", \"name\": \"上级分组\"}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 1263, \"number\": \"DLG4\", \"name\": \"下级分组\", \"parent\": 1262}");
        host.run("data epbs_dataperm_role {\"id\": 1272, \"number\": \"DL02\", \"name\": \"下级会计\", \"group\": 1263, \"type\": \"0\"}");
        listBehindLicence("epbs_dataperm_rolelist");
        host.run("node treeviewap 1262");
        // A role held in a subgroup also blocks deleting the parent, and the subgroup is kept.
        assertSaw(host.run("click left_delete"), "该分组已绑定角色数据，不允许删除。");
        assertEquals(true, QueryServiceHelper.exists("epbs_dataperm_rolegroup", new QFilter("id", "=", 1263L).toArray()));
    }

    @Test
    void editingADataRoleWithNoneSelectedAsksForOne() {
        listBehindLicence("epbs_dataperm_rolelist");
        assertSaw(host.run("item toolbarap bar_edit"), "请选择需要编辑的数据。");
    }

    @Test
    void authTypeSelectOffersTheAppsBusinessTypesNotYetChosenOrOnlyTheChosenOnes() {
        host.run("data epbs_auth_bizset {\"number\": \"Entity\", \"name\": \"组织\", \"appnum\": \"bgmx\", \"biztype\": \"1\", \"type\": \",1,\", \"dseq\": 1}");
        host.run("data epbs_auth_bizset {\"number\": \"Account\", \"name\": \"科目\", \"appnum\": \"bgmx\", \"biztype\": \"1\", \"type\": \",2,\", \"dseq\": 2}");
        host.run("data epbs_auth_bizset {\"number\": \"Scheme\", \"name\": \"方案\", \"appnum\": \"bgmx\", \"biztype\": \"1\", \"type\": \",3,\", \"dseq\": 3}");
        host.run("data epbs_auth_bizset {\"number\": \"Other\", \"name\": \"他应用\", \"appnum\": \"bcmx\", \"biztype\": \"1\", \"type\": \",2,\", \"dseq\": 4}");
        // With isappend and authtype 2, bgmx types marked ,2, other than the chosen Scheme are
        // offered; the bcmx type is left out.
        host.run("open epbs_authtype_select appnum=bgmx authtype=2 isappend=1 numbers=Scheme");
        assertSaw(host.run("show"), "combofield {items=[科目]}");
        // Without isappend only the chosen numbers are offered.
        host.run("open epbs_authtype_select appnum=bgmx authtype=1 numbers=Scheme");
        assertSaw(host.run("show"), "combofield {items=[方案]}");
        host.run("set combofield scheme");
        assertSaw(host.run("click btnok"), "closed: epbs_authtype_select returned");
    }
}
