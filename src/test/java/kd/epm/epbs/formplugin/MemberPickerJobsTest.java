package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

/**
 * The pickers: the member pickers (list, tree, range, period) and the tree-list picker.
 */
class MemberPickerJobsTest extends HostTestSupport {

    private void roles() {
        host.run("data epbs_dataperm_rolegroup {\"id\": 10, \"number\": \"G\", \"name\": \"全部角色\"}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 11, \"number\": \"G01\", \"name\": \"财务角色\", \"parent\": 10}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 12, \"number\": \"G02\", \"name\": \"预算角色\", \"parent\": 10}");
        host.run("data epbs_dataperm_role {\"id\": 21, \"number\": \"R01\", \"name\": \"总账会计\", \"group\": 11}");
        host.run("data epbs_dataperm_role {\"id\": 22, \"number\": \"R02\", \"name\": \"出纳\", \"group\": 11}");
        host.run("data epbs_dataperm_role {\"id\": 23, \"number\": \"R03\", \"name\": \"预算员\", \"group\": 12}");
    }

    /** Opens the role picker as DataRoleF7Helper does (behind the licence check). */
    private void rolePicker(TreeListF7Context context) {
        ListShowParameter parameter = TreeListSelectedF7Helper.createListShowParameter("epbs_dataperm_rolef7", context, p -> { });
        host.createView(parameter, null);
    }

    @Test
    void treeListPickerFiltersByNodeAndReturnsTheChosenRows() {
        roles();
        rolePicker(new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role"));
        host.run("node treeviewap 11");
        List<String> shown = host.run("show");
        assertSaw(shown, "2 rows");
        assertFalse(shown.stream().anyMatch(l -> l.contains("R03")));
        host.run("select billlistap R02");
        assertSaw(host.run("show"), "rightselect: [出纳(R02)]");
        List<String> ok = host.run("click btnok");
        assertSaw(ok, "closed: epbs_dataperm_role returned [22]");
    }

    @Test
    void treeListRootListsAllChildrenOnlyWhenAskedAndOkNeedsARow() {
        roles();
        rolePicker(new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role"));
        assertSaw(host.run("show"), "0 rows");
        assertSaw(host.run("click btnok"), "tip: 请选择一条数据");

        TreeListF7Context all = new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role");
        all.setRootQueryAllChilds(true);
        all.setSelectRecords(List.of(21L));
        rolePicker(all);
        List<String> shown = host.run("show");
        assertSaw(shown, "3 rows");
        assertSaw(shown, "rightselect: [总账会计(R01)]");
    }
}
