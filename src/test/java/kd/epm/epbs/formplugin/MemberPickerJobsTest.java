/*
 * Drives the member pickers and the tree-list role picker through the form host as a user would.
 * Each test seeds a model's dimensions and member trees with data commands and opens a picker with
 * its parameter as JSON. It then issues node, expand, search, select, check and click commands and
 * asserts on the shown text and on the picker's return data. Models 81 and 82 share the Entity
 * dimension type 8105; the period tests add Year and Period dimensions to model 81. Return data
 * takes one of three shapes: a map of member id to SelectedMember, a map to a list of values in
 * the old form, or a MultiF7Result.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.business.model.f7.SelectedPeriod;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

/**
 * The pickers: the member pickers (list, tree, range, period) and the tree-list picker.
 */
class MemberPickerJobsTest extends HostTestSupport {

    /** A dimension Entity of model 81: 组织 > 华东 (上海, 杭州 disabled), 华北. */
    private void members() {
        host.run("data epbs_model {\"id\": 81, \"shownumber\": \"M81\", \"name\": \"合并体系\"}");
        host.run("data epbs_dimtype {\"id\": 8105, \"number\": \"Entity\", \"name\": \"组织\", \"type\": \"Entity\", \"membertreemodel\": \"epbs_membertree\"}");
        host.run("data epbs_dimension {\"id\": 8107, \"number\": \"Entity\", \"name\": \"组织\", \"model\": 81, \"dtypeid\": 8105, \"dseq\": 1}");
        // The tree is 8100 at the root; 8101 and 8104 under it; 8102 and 8103 under 8101, with
        // 8103 disabled. Each long number joins the ancestors' numbers with "!".
        member(8100, "Entity", "组织", "Entity", 0, true);
        member(8101, "E01", "华东", "Entity!E01", 8100, true);
        member(8102, "E0101", "上海", "Entity!E01!E0101", 8101, true);
        member(8103, "E0102", "杭州", "Entity!E01!E0102", 8101, false);
        member(8104, "E02", "华北", "Entity!E02", 8100, true);
    }

    private void member(long id, String number, String name, String longNumber, long parent, boolean enable) {
        host.run("data epbs_membertree {\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name + "\", \"longnumber\": \""
                + longNumber + "\", \"parent\": " + parent + ", \"model\": 81, \"dimension\": 8107, \"enable\": " + enable + "}");
    }

    private MemberF7Parameter parameter() {
        MemberF7Parameter parameter = new MemberF7Parameter();
        parameter.setModelId(81L);
        parameter.setDimensionNumber("Entity");
        return parameter;
    }

    /** Opens a member picker with the parameter as its callers pass it: JSON of the parameter and its class name. */
    private FormView picker(String formId, AbstractMemberF7Parameter parameter) {
        // The picker gets the parameter's JSON and its concrete class name as two custom params,
        // the way callers pass them; host.current() is then the picker just opened.
        host.run("open " + formId + " Member_F7_Param=" + JSON.toJSONString(parameter) + " Member_F7_Param_ClassName=" + parameter.getClass().getName());
        return host.current();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, SelectedMember> returned(FormView picker) {
        // This is an unchecked cast, valid only for pickers that return a map keyed by member id
        // as a string.
        return (Map<String, SelectedMember>) picker.getReturnData();
    }

    @Test
    void listPickerListsANodeAndItsChildrenAndReturnsTheSelection() {
        members();
        MemberF7Parameter parameter = parameter();
        parameter.setMustSelected(true);
        FormView picker = picker("epbs_memberf7", parameter);
        assertSaw(host.run("show"), "billlistap: 3 rows");
        // Ticking cbchildren widens the list from 3 to 4 rows.
        host.run("set cbchildren true");
        assertSaw(host.run("show"), "billlistap: 4 rows");
        host.run("node lefttree 8101");
        // Within node 8101 the two search terms match only the Shanghai member, because E02 is not
        // under 8101, so 1 row is left.
        host.run("search searchlist 上海 E02");
        assertSaw(host.run("show"), "billlistap: 1 rows");
        // An empty search clears the terms; with mustSelected set and nothing picked, OK only
        // shows a tip and does not close.
        host.run("search searchlist");
        assertSaw(host.run("click btn_sure"), "tip: 请选择数据。");
        // Rows are picked by number, and the right panel lists them in the order picked; removal
        // from it goes by member id.
        host.run("select billlistap E0101 E01");
        assertSaw(host.run("show"), "rightselect: [上海(E0101), 华东(E01)]");
        host.run("remove rightselect 8101");
        assertSaw(host.run("show"), "rightselect: [上海(E0101)]");
        assertSaw(host.run("click btn_sure"), "closed: epbs_memberf7 returned");
        // Only 8102 is returned because 8101 was removed from the right panel before OK.
        assertEquals(Set.of("8102"), returned(picker).keySet());
        assertEquals("上海", returned(picker).get("8102").getName());
    }

    @Test
    void treePickerLoadsOnExpandShowsDisabledSearchesAndReturnsCheckedMembers() {
        members();
        MemberF7Parameter parameter = parameter();
        // With step loading, children of 8101 are not in the tree until that node is expanded.
        parameter.setStepLoad(true);
        FormView picker = picker("epbs_memberrangef7", parameter);
        List<String> shown = host.run("show");
        assertFalse(shown.stream().anyMatch(l -> l.contains("上海")));
        host.run("expand lefttree 8101");
        shown = host.run("show");
        assertSaw(shown, "- 上海 (8102)");
        // The disabled member 8103 stays hidden until cbshowdisable is ticked.
        assertFalse(shown.stream().anyMatch(l -> l.contains("杭州")));
        host.run("set cbshowdisable true");
        host.run("search treesearch 杭州");
        assertSaw(host.run("show"), "* 杭州 (8103)");
        host.run("check lefttree 8103");
        host.run("check lefttree 8104");
        // Unchecking 8104 removes its entry row, leaving only the row of 8103 (E0102).
        host.run("check lefttree 8104 off");
        shown = host.run("show");
        assertSaw(shown, "entryentity[0]: number=E0102");
        assertFalse(shown.stream().anyMatch(l -> l.contains("entryentity[1]")));
        host.run("click btn_sure");
        assertEquals(Set.of("8103"), returned(picker).keySet());
    }

    @Test
    void rangePickerKeepsScopeLevelExclusionAndOrder() {
        members();
        MemberF7Parameter parameter = parameter();
        parameter.setShowLevel(true);
        parameter.setShowExclude(true);
        FormView picker = picker("epbs_memberrangef7", parameter);
        // The scope set before a check applies to the row that check creates, so 8101 gets 50
        // while 8104 and 8102 get 10.
        host.run("set showscope 50");
        host.run("check lefttree 8101");
        host.run("set showscope 10");
        host.run("check lefttree 8104");
        host.run("check lefttree 8102");
        // Row 1 is 8104, which is changed to scope 170 with level 2; row 2 is 8102, which is
        // marked as excluded.
        host.run("set entryentity.scope 1 170");
        host.run("set entryentity.level 1 2");
        host.run("set entryentity.exclude 2 true");
        host.run("select entryentity 2");
        // Moving row 2 up puts E0101 at index 1, and the returned map follows the row order: 8101,
        // 8102, 8104.
        host.run("click btn_moveup");
        assertSaw(host.run("show"), "entryentity[1]: number=E0101");
        List<String> ok = host.run("click btn_sure");
        assertSaw(ok, "closed: epbs_memberrangef7 returned");
        Map<String, SelectedMember> ranges = returned(picker);
        assertEquals(List.of("8101", "8102", "8104"), List.copyOf(ranges.keySet()));
        assertEquals(50, ranges.get("8101").getScope());
        assertEquals(170, ranges.get("8104").getScope());
        assertEquals(2, ranges.get("8104").getLevel());
        assertTrue(ranges.get("8102").isExclude());
    }

    @Test
    void aLevelRowSwitchedBackToMemberScopeLosesItsLevel() {
        members();
        MemberF7Parameter parameter = parameter();
        parameter.setShowLevel(true);
        FormView picker = picker("epbs_memberrangef7", parameter);
        host.run("check lefttree 8101");
        host.run("set entryentity.scope 0 170");
        host.run("set entryentity.level 0 2");
        // Switching row 0's scope from 170 back to 10 must raise no error and resets its level to
        // 0 in the returned member.
        assertFalse(host.run("set entryentity.scope 0 10").stream().anyMatch(l -> l.startsWith("error")));
        host.run("click btn_sure");
        assertEquals(10, returned(picker).get("8101").getScope());
        assertEquals(0, returned(picker).get("8101").getLevel());
    }

    @Test
    void searchingUpAfterRowsWereUncheckedFindsTheRemainingMember() {
        members();
        picker("epbs_memberrangef7", parameter());
        host.run("check lefttree 8102");
        host.run("check lefttree 8101");
        host.run("check lefttree 8104");
        // Rows are 8102, 8101 and 8104, and row 2 is selected; after both later members are
        // unchecked only 8102's row remains, and listup after the search must still find it.
        host.run("select entryentity #2");
        host.run("check lefttree 8101 off");
        host.run("check lefttree 8104 off");
        host.run("search searchlist 上海");
        List<String> up = host.run("click listup");
        assertFalse(up.stream().anyMatch(l -> l.startsWith("error") || l.contains("未找到匹配项")), up::toString);
    }

    @Test
    void listPickerReturnsTheOldFormAndKeepsToPermittedMembers() {
        members();
        MemberF7Parameter parameter = parameter();
        // With newReturn false the picker returns each id mapped to a list of values beginning
        // with id, number and name. Only permitted members 8100 and 8104 are listed, so 8101 is
        // not among the 2 rows.
        parameter.setNewReturn(false);
        parameter.setVerifyPermission(true);
        parameter.setPermissionIds(Set.of(8100L, 8104L));
        FormView picker = picker("epbs_memberf7", parameter);
        List<String> shown = host.run("show");
        assertSaw(shown, "billlistap: 2 rows");
        assertFalse(shown.stream().anyMatch(l -> l.contains("id=8101")));
        host.run("select billlistap E02");
        host.run("click btn_sure");
        assertEquals(Map.of("8104", java.util.Arrays.asList("8104", "E02", "华北", "10", "1", null, "0", "0")), picker.getReturnData());
    }

    /** Year FY2025, FY2026 and the periods M01, M02 (in view PV1) of model 81. */
    private void periods() {
        // Builds on members(), so model 81 has the Entity dimension as well as Year and Period.
        members();
        host.run("data epbs_dimtype {\"id\": 8306, \"number\": \"Year\", \"name\": \"财年\", \"type\": \"Year\", \"membertreemodel\": \"epbs_membertree\"}");
        host.run("data epbs_dimtype {\"id\": 8308, \"number\": \"Period\", \"name\": \"期间\", \"type\": \"Period\", \"membertreemodel\": \"epbs_periodmembertree\"}");
        host.run("data epbs_dimension {\"id\": 8309, \"number\": \"Year\", \"name\": \"财年\", \"model\": 81, \"dtypeid\": 8306, \"dseq\": 2}");
        host.run("data epbs_dimension {\"id\": 8310, \"number\": \"Period\", \"name\": \"期间\", \"model\": 81, \"dtypeid\": 8308, \"dseq\": 3}");
        host.run("data epbs_struct_view {\"id\": 8321, \"number\": \"PV1\", \"name\": \"期间视图\", \"model\": 81, \"dimension\": 8310, \"isgroup\": false}");
        String year = "data epbs_membertree {\"model\": 81, \"dimension\": 8309, \"enable\": true, ";
        host.run(year + "\"id\": 8200, \"number\": \"Year\", \"name\": \"财年\", \"longnumber\": \"Year\"}");
        host.run(year + "\"id\": 8201, \"number\": \"FY2025\", \"shownumber\": \"FY2025\", \"name\": \"2025年\", \"longnumber\": \"Year!FY2025\", \"parent\": 8200}");
        host.run(year + "\"id\": 8202, \"number\": \"FY2026\", \"shownumber\": \"FY2026\", \"name\": \"2026年\", \"longnumber\": \"Year!FY2026\", \"parent\": 8200}");
        // Period members carry view 8321 and live in epbs_periodmembertree, the tree model given
        // by the Period dimension type.
        String period = "data epbs_periodmembertree {\"model\": 81, \"dimension\": 8310, \"view\": 8321, \"enable\": true, ";
        host.run(period + "\"id\": 8300, \"number\": \"Period\", \"name\": \"期间\", \"longnumber\": \"Period\"}");
        host.run(period + "\"id\": 8301, \"number\": \"M01\", \"shownumber\": \"M01\", \"name\": \"1月\", \"longnumber\": \"Period!M01\", \"parent\": 8300}");
        host.run(period + "\"id\": 8302, \"number\": \"M02\", \"shownumber\": \"M02\", \"name\": \"2月\", \"longnumber\": \"Period!M02\", \"parent\": 8300}");
    }

    private PeriodMemberF7Parameter periodParameter() {
        // Uses the dimension id and the Year dimension id rather than a dimension number.
        PeriodMemberF7Parameter parameter = new PeriodMemberF7Parameter();
        parameter.setModelId(81L);
        parameter.setDimensionId(8310L);
        parameter.setYearDimId(8309L);
        return parameter;
    }

    /** Model 82: its Entity dimension with view V1 (组织 > 华南). */
    private void suiteModel() {
        members();
        // Model 82 reuses dimension type 8105 from members() and gets its own Entity dimension,
        // whose members all belong to view 8220.
        host.run("data epbs_model {\"id\": 82, \"shownumber\": \"M82\", \"name\": \"管理体系\"}");
        host.run("data epbs_dimension {\"id\": 8207, \"number\": \"Entity\", \"name\": \"组织\", \"model\": 82, \"dtypeid\": 8105, \"dseq\": 1}");
        host.run("data epbs_struct_view {\"id\": 8220, \"number\": \"V1\", \"name\": \"管理视图\", \"model\": 82, \"dimension\": 8207, \"isgroup\": false}");
        String member = "data epbs_membertree {\"model\": 82, \"dimension\": 8207, \"view\": 8220, \"enable\": true, ";
        host.run(member + "\"id\": 8230, \"number\": \"Entity\", \"name\": \"组织\", \"longnumber\": \"Entity\"}");
        host.run(member + "\"id\": 8231, \"number\": \"E03\", \"name\": \"华南\", \"longnumber\": \"Entity!E03\", \"parent\": 8230}");
    }

    @Test
    void suiteListPickerReturnsTheMembersWithTheirView() {
        suiteModel();
        MemberF7Parameter parameter = parameter();
        parameter.setModelId(82L);
        FormView picker = picker("epbs_dimmemberf7", parameter);
        List<String> shown = host.run("show");
        // The picker shows the view's name, and the list holds the two members of view 8220.
        assertSaw(shown, "view = 管理视图");
        assertSaw(shown, "billlistap: 2 rows");
        host.run("select billlistap E03");
        assertSaw(host.run("click btn_sure"), "closed: epbs_dimmemberf7 returned 华南");
        MultiF7Result result = (MultiF7Result) picker.getReturnData();
        // The result carries the view's number and, for each member, its dimension id.
        assertEquals("V1", result.getViewNumber());
        assertEquals(8207L, result.getSelectedMemberList().get(0).getDimId());
    }

    @Test
    void suiteRangePickerChangesViewAndReturnsThatViewsMembers() {
        suiteModel();
        host.run("data epbs_struct_view {\"id\": 8225, \"number\": \"V2\", \"name\": \"法人视图\", \"model\": 82, \"dimension\": 8207, \"isgroup\": false}");
        String member = "data epbs_membertree {\"model\": 82, \"dimension\": 8207, \"view\": 8225, \"enable\": true, ";
        host.run(member + "\"id\": 8240, \"number\": \"Entity\", \"name\": \"法人组织\", \"longnumber\": \"Entity\"}");
        host.run(member + "\"id\": 8241, \"number\": \"L01\", \"name\": \"法人一\", \"longnumber\": \"Entity!L01\", \"parent\": 8240}");
        MemberF7Parameter parameter = parameter();
        parameter.setModelId(82L);
        FormView picker = picker("epbs_dimmemberrangef7", parameter);
        assertSaw(host.run("show"), "- 华南 (8231)");
        // Changing the view swaps the tree to view 8225's members, so the member 华南 from view 8220
        // disappears.
        host.run("set view 8225");
        List<String> shown = host.run("show");
        assertSaw(shown, "- 法人一 (8241)");
        assertFalse(shown.stream().anyMatch(l -> l.contains("华南")));
        host.run("check lefttree 8241");
        host.run("click btn_sure");
        MultiF7Result result = (MultiF7Result) picker.getReturnData();
        assertEquals("V2", result.getViewNumber());
        assertEquals(8225L, result.getSelectedMemberList().get(0).getViewId());
    }

    @Test
    void suiteRangePickerOpensTheSelectedMembersWithTheLevelOpenOnlyOnTheLevelRow() {
        suiteModel();
        MemberF7Parameter parameter = parameter();
        parameter.setModelId(82L);
        parameter.setShowLevel(true);
        // Each entry pairs a member id with a scope after "@", using the same scope codes as the
        // range rows: 170 on the level row and 10 on the plain row.
        parameter.setSelectIds(List.of("8230@170", "8231@10"));
        picker("epbs_dimmemberrangef7", parameter);
        List<String> shown = host.run("show");
        assertSaw(shown, "level[0] enabled");
        assertSaw(shown, "level[1] disabled");
        // Level state is reported per row, and no line reports it without a row index.
        assertFalse(shown.contains("  level disabled"));
    }

    @Test
    void periodPickersShowYearsWithTheirPeriodsAndReturnYearPeriods() {
        periods();
        String period = "data epbs_periodmembertree {\"model\": 81, \"dimension\": 8310, \"view\": 8321, \"enable\": true, ";
        // The quarter Q1 (8303) has M03 (8304) as its child.
        host.run(period + "\"id\": 8303, \"number\": \"Q1\", \"shownumber\": \"Q1\", \"name\": \"一季度\", \"longnumber\": \"Period!Q1\", \"parent\": 8300}");
        host.run(period + "\"id\": 8304, \"number\": \"M03\", \"shownumber\": \"M03\", \"name\": \"3月\", \"longnumber\": \"Period!Q1!M03\", \"parent\": 8303}");
        FormView list = picker("epbs_periodmemberf7", periodParameter());
        // Period tree nodes join a year id and a period id with "@", e.g. 8202@8301 is FY2026 with
        // M01, listed as FY2026M01 and 2026年1月.
        host.run("node lefttree 8202@8301");
        assertSaw(host.run("show"), "number=FY2026M01, name=2026年1月");
        host.run("node lefttree 8202@8303");
        host.run("select billlistap FY2026Q1 FY2026M03");
        assertSaw(host.run("show"), "rightselect: [2026年一季度(FY2026Q1), 2026年3月(FY2026M03)]");
        host.run("click btn_sure");
        List<EpbsSelectedMember> picked = ((MultiF7Result) list.getReturnData()).getSelectedMemberList();
        // The returned yearPeriodNumber combines year and period, while getId stays the period
        // member's id, 8303 and 8304, without the year.
        assertEquals(List.of("FY2026Q1", "FY2026M03"), picked.stream().map(m -> ((PeriodSelectedMember) m).getYearPeriodNumber()).toList());
        assertEquals(List.of(8303L, 8304L), picked.stream().map(EpbsSelectedMember::getId).toList());

        FormView range = picker("epbs_periodmemberrangef7", periodParameter());
        // The range tree builds the same year@period node ids, here FY2025 with M02.
        assertSaw(host.run("show"), "- 2月 (8201@8302)");
        host.run("check lefttree 8201@8302");
        host.run("check lefttree 8202@8301");
        // The second checked node, FY2026 with M01, becomes entry row 1 with its year number.
        assertSaw(host.run("show"), "entryentity[1]: yearnumber=FY2026");
        host.run("click btn_sure");
        List<EpbsSelectedMember> chosen = ((MultiF7Result) range.getReturnData()).getSelectedMemberList();
        assertEquals(List.of("FY2025M02", "FY2026M01"), chosen.stream().map(m -> ((PeriodSelectedMember) m).getYearPeriodNumber()).toList());
    }

    @Test
    void periodPickersStartWithTheChosenPeriods() {
        periods();
        PeriodMemberF7Parameter parameter = periodParameter();
        // Year 8201 with period 8302 appears as FY2025M02, preselected in the right panel of the
        // list picker and as entry row 0 of the range picker.
        parameter.setSelectedPeriodList(List.of(new SelectedPeriod(8201L, 8302L, 10)));
        picker("epbs_periodmemberf7", parameter);
        assertSaw(host.run("show"), "rightselect: [2025年2月(FY2025M02)]");
        FormView range = picker("epbs_periodmemberrangef7", parameter);
        assertSaw(host.run("show"), "entryentity[0]: yearnumber=FY2025");
        host.run("click btn_sure");
        PeriodSelectedMember chosen = (PeriodSelectedMember) ((MultiF7Result) range.getReturnData()).getSelectedMemberList().get(0);
        assertEquals("2025年2月", chosen.getYearPeriodName());
    }

    private void roles() {
        // Group 8210 is the root, with groups 8211 and 8212 under it; roles 8221 and 8222 belong
        // to 8211, and 8223 belongs to 8212.
        host.run("data epbs_dataperm_rolegroup {\"id\": 8210, \"number\": \"G\", \"name\": \"全部角色\"}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 8211, \"number\": \"G01\", \"name\": \"财务角色\", \"parent\": 8210}");
        host.run("data epbs_dataperm_rolegroup {\"id\": 8212, \"number\": \"G02\", \"name\": \"预算角色\", \"parent\": 8210}");
        host.run("data epbs_dataperm_role {\"id\": 8221, \"number\": \"R01\", \"name\": \"总账会计\", \"group\": 8211}");
        host.run("data epbs_dataperm_role {\"id\": 8222, \"number\": \"R02\", \"name\": \"出纳\", \"group\": 8211}");
        host.run("data epbs_dataperm_role {\"id\": 8223, \"number\": \"R03\", \"name\": \"预算员\", \"group\": 8212}");
    }

    /** Opens the role picker as DataRoleF7Helper does (behind the licence check). */
    private void rolePicker(TreeListF7Context context) {
        // The customizer does nothing, so the parameter is exactly what the helper builds from the
        // context.
        ListShowParameter parameter = TreeListSelectedF7Helper.createListShowParameter("epbs_dataperm_rolef7", context, p -> { });
        host.createView(parameter, null);
    }

    @Test
    void treeListPickerFiltersByNodeAndReturnsTheChosenRows() {
        roles();
        rolePicker(new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role"));
        // Choosing group 8211 lists its two roles, and R03 of group 8212 is left out.
        host.run("node treeviewap 8211");
        List<String> shown = host.run("show");
        assertSaw(shown, "2 rows");
        assertFalse(shown.stream().anyMatch(l -> l.contains("R03")));
        host.run("select billlistap R02");
        assertSaw(host.run("show"), "rightselect: [出纳(R02)]");
        List<String> ok = host.run("click btnok");
        // OK closes with the chosen role ids.
        assertSaw(ok, "closed: epbs_dataperm_role returned [8222]");
    }

    @Test
    void treeListRootListsAllChildrenOnlyWhenAskedAndOkNeedsARow() {
        roles();
        rolePicker(new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role"));
        // By default the root lists no rows, and OK with no row shows a tip.
        assertSaw(host.run("show"), "0 rows");
        assertSaw(host.run("click btnok"), "tip: 请选择一条数据");

        TreeListF7Context all = new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role");
        // With rootQueryAllChilds the root lists all 3 roles, and preselected role 8221 starts in
        // the right panel.
        all.setRootQueryAllChilds(true);
        all.setSelectRecords(List.of(8221L));
        rolePicker(all);
        List<String> shown = host.run("show");
        assertSaw(shown, "3 rows");
        assertSaw(shown, "rightselect: [总账会计(R01)]");
        host.run("select billlistap R02");
        assertSaw(host.run("show"), "rightselect: [总账会计(R01), 出纳(R02)]");
        // The latest list selection replaces the earlier list picks, R02 then R02 and R03 and then
        // R03 alone, while the preselected R01 stays.
        host.run("select billlistap R02 R03");
        host.run("select billlistap R03");
        assertSaw(host.run("show"), "rightselect: [总账会计(R01), 预算员(R03)]");
    }
}
