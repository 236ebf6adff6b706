/*
 * Drives the dimension-management pages through the host harness and checks both printed lines and
 * rows read back with QueryServiceHelper. The pages covered are the dimension type list, the
 * structure and period view forms, the add-dimension wizard, the dimension manager tree, member
 * import, the view-group member list, the view picker, the period member form and the member form.
 * Fixture records are made through "data" commands, whose new ids come back through newId. Their
 * numbers carry a per-instance tag so tests do not reuse each other's numbers. Helpers give every
 * opened page an id made from form id, tag and a running counter. The manager's embedded member
 * lists pop notice pages, which closeRefusals closes after each step that reloads the manager.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;
import kd.epm.epbs.formplugin.model.importplugin.DimMemImportBasePlugin;

class DimensionJobsTest extends HostTestSupport {

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own tag:
     * the last five digits at most of nanoTime. For example, a reading ending in 4212345 gives
     * "12345".
     */
    private final String tag = Long.toString(System.nanoTime() % 100000);

    /**
     * Prefix-incremented before use, so the first page of a test gets suffix 1 and no two pages in
     * one test share an id.
     */
    private int pages;

    private long data(String entity, String json) {
        return newId(host.run("data " + entity + " " + json));
    }

    private long dimType(String number, String type, String status, String treeModel, String baseModel) {
        // For Year types the inserted piece closes the shortnumber value and opens a
        // membertreefrom value. The following "\", \"type\"" then closes that value. For other
        // types the piece is empty and that same text closes shortnumber, so the JSON stays well
        // formed either way.
        return data("epbs_dimtype", "{\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"shortnumber\": \"" + number
                + ("Year".equals(type) ? "\", \"membertreefrom\": \"epbs_yearmember_add" : "")
                + "\", \"type\": \"" + type + "\", \"appnumber\": \"epbs\", \"status\": \"" + status + "\", \"membertreemodel\": \""
                + treeModel + "\", \"basemembermodel\": \"" + baseModel + "\", \"isshowview\": true}");
    }

    private long model() {
        return data("epbs_model", "{\"shownumber\": \"M" + tag + "\", \"name\": \"体系" + tag + "\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\"}");
    }

    private long dimension(long model, long dimType, String number, int dseq) {
        // dseq is the dimension's order inside the model. The wizard test places a new dimension
        // after the highest one found here.
        return data("epbs_dimension", "{\"number\": \"" + number + "\", \"name\": \"" + number + "维\", \"shortnumber\": \"" + number
                + "\", \"model\": " + model + ", \"dtypeid\": " + dimType + ", \"dseq\": " + dseq + "}");
    }

    private void open(String formId, OperationStatus status, Object pkId, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(status);
        p.setPkId(pkId);
        p.setCustomParams(params);
        // The page id is unique per test, so reopening the same form does not land on a page
        // already shown.
        p.setPageId(formId + "-" + tag + "-" + (++pages));
        host.showForm(p, null);
    }

    private DynamicObject row(String entity, String fields, QFilter filter) {
        // Expects the filter to match one row and reads only the listed fields. Nested fields use
        // dotted names, such as dtypeid.number.
        return QueryServiceHelper.queryOne(entity, fields, filter.toArray());
    }

    @Test
    void addEditEnableAndDeleteADimensionType() {
        listBehindLicence("epbs_dimtype");
        host.run("item toolbarap baradd");
        host.run("set number T" + tag);
        host.run("set shortnumber S" + tag);
        host.run("set name 产品");
        host.run("set appnumber epbs");
        // A successful save closes the form and returns to the list.
        assertSaw(host.run("op save"), "closed: epbs_dimtype returned");
        DynamicObject added = row("epbs_dimtype", "id,creator,name", new QFilter("number", "=", "T" + tag));
        // The new type is stamped with creator 1, the user the host runs as here.
        assertEquals(1L, added.getLong("creator"));

        host.run("select billlistap T" + tag);
        host.run("item toolbarap barupdate");
        // In edit mode the number field is locked, so only the name is changed.
        assertSaw(host.run("show"), "number disabled");
        host.run("set name 产品线");
        host.run("op save");
        assertEquals("产品线", row("epbs_dimtype", "name", new QFilter("id", "=", added.getLong("id"))).getString("name"));

        // The row is selected again before every toolbar action that works on it.
        host.run("select billlistap T" + tag);
        assertSaw(host.run("item toolbarap btn_enable"), "success: 启用成功。");
        host.run("select billlistap T" + tag);
        host.run("item toolbarap bardelete");
        // An enabled type cannot be deleted. Once disabled, the same delete succeeds and removes
        // one row.
        assertSaw(host.run("confirm yes"), "已启用，不可删除");
        host.run("select billlistap T" + tag);
        assertSaw(host.run("item toolbarap btn_disable"), "success: 禁用成功。");
        host.run("select billlistap T" + tag);
        host.run("item toolbarap bardelete");
        assertSaw(host.run("confirm yes"), "success: 成功删除1条数据。");
        assertFalse(QueryServiceHelper.exists("epbs_dimtype", new QFilter("id", "=", added.getLong("id")).toArray()));
    }

    @Test
    void aDimensionTypeInUseOrBreakingTheRulesIsRefused() {
        // Status "2" plus a dimension using the type makes delete refuse it as referenced, and the
        // row stays.
        long used = dimType("U" + tag, "Custom", "2", "epbs_membertree", "epbs_member");
        dimension(model(), used, "UD" + tag, 1);
        listBehindLicence("epbs_dimtype");
        host.run("select billlistap U" + tag);
        host.run("item toolbarap bardelete");
        assertSaw(host.run("confirm yes"), "被引用，不可删除");
        assertTrue(QueryServiceHelper.exists("epbs_dimtype", new QFilter("id", "=", used).toArray()));

        // Selecting with no row leaves nothing selected, and edit needs exactly one row.
        host.run("select billlistap");
        assertSaw(host.run("item toolbarap barupdate"), "tip: 请选择一条数据。");
        host.run("item toolbarap baradd");
        host.run("set number U" + tag);
        host.run("set shortnumber N" + tag);
        host.run("set appnumber epbs");
        // The number U plus tag was already taken above, so save is refused as a duplicate.
        assertSaw(host.run("op save"), "编码重复");
        host.run("set number 产品");
        // Chinese characters break the rule for numbers: letters, digits and underscore only.
        assertSaw(host.run("op save"), "编码只能由英文字母、数字和下划线组成");
    }

    private Map<String, Object> params(Object... keyValues) {
        // Takes key/value pairs like the log-page helper: even index key, odd index value.
        Map<String, Object> params = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Test
    void addAViewGroupAndAViewEditItAndPickItsParent() {
        long model = model();
        long dim = dimension(model, dimType("E" + tag, "Entity", "1", "epbs_membertree", "epbs_member"), "D" + tag, 1);
        long other = dimension(model, dimType("F" + tag, "Entity", "1", "epbs_membertree", "epbs_member"), "O" + tag, 2);
        // A group under another dimension: the parent lookup of a view in dim must never list it.
        long otherGroup = data("epbs_struct_view", "{\"number\": \"OG\", \"name\": \"他组\", \"dimension\": " + other + ", \"isgroup\": true, \"type\": \"1\"}");

        // isGroup makes the saved record a group. bizModelId 0 means the records belong to no
        // business model.
        open("epbs_struct_view", OperationStatus.ADDNEW, null, params("isGroup", true, "model", model, "dimension", dim, "bizModelId", 0L));
        host.run("set number G" + tag);
        host.run("set name 管理组");
        host.run("set type 1");
        host.run("item toolbarap barsave");
        long group = row("epbs_struct_view", "id,isgroup,dimension", new QFilter("number", "=", "G" + tag)).getLong("id");
        assertSaw(host.run("close"), "closed: epbs_struct_view returned " + group);

        // Passing the new group as parent makes the view's saved parent that group. Its type comes
        // out "1" although the form never set it.
        open("epbs_struct_view", OperationStatus.ADDNEW, null, params("parent", group, "model", model, "dimension", dim, "bizModelId", 0L));
        host.run("set number V" + tag);
        host.run("set name 管理视图");
        host.run("item toolbarap barsave");
        DynamicObject view = row("epbs_struct_view", "id,parent,type,dimension,isgroup", new QFilter("number", "=", "V" + tag));
        assertEquals(group, view.getLong("parent"));
        assertEquals("1", view.getString("type"));
        assertEquals(dim, view.getLong("dimension"));
        assertFalse(view.getBoolean("isgroup"));

        host.run("close");
        open("epbs_struct_view", OperationStatus.EDIT, view.getLong("id"), params());
        host.run("f7 parent");
        String lookup = String.join("\n", host.run("show"));
        // Only groups of the view's own dimension are offered, so G plus tag is listed and OG is
        // not.
        assertTrue(lookup.contains("G" + tag) && !lookup.contains("OG"), lookup);
        host.run("close");
        host.run("set name 法人视图");
        host.run("item toolbarap barsave");
        assertEquals("法人视图", row("epbs_struct_view", "name", new QFilter("id", "=", view.getLong("id"))).getString("name"));
        assertTrue(otherGroup > 0);

        // BG belongs to the other dimension and to business model biz, unlike the view's group G,
        // and the lookup for bizView must leave it out.
        long biz = data("epbs_bizmodel", "{\"number\": \"B" + tag + "\", \"name\": \"预算\", \"model\": " + model + "}");
        data("epbs_struct_view", "{\"number\": \"BG\", \"name\": \"他模型组\", \"dimension\": " + other + ", \"isgroup\": true, \"type\": \"2\", \"bizmodel\": " + biz + "}");
        long bizView = data("epbs_struct_view", "{\"number\": \"BV\", \"name\": \"模型视图\", \"dimension\": " + dim + ", \"parent\": " + group
                + ", \"type\": \"2\", \"bizmodel\": " + biz + ", \"model\": " + model + "}");
        host.run("close");
        open("epbs_struct_view", OperationStatus.EDIT, bizView, params());
        host.run("f7 parent");
        lookup = String.join("\n", host.run("show"));
        assertTrue(lookup.contains("G" + tag) && !lookup.contains("BG"), lookup);
    }

    @Test
    void aPeriodViewIsNumberedAndEndsTheDayBeforeTheSameDayNextYear() {
        long model = model();
        long dim = dimension(model, dimType("P" + tag, "Period", "1", "epbs_periodmembertree", "epbs_periodmember"), "PD" + tag, 1);
        long group = data("epbs_period_view", "{\"number\": \"PG\", \"name\": \"期间组\", \"dimension\": " + dim + ", \"isgroup\": true, \"type\": \"1\"}");

        // A new period view gets the next free number, P1 here, and start year 0.
        open("epbs_period_view", OperationStatus.ADDNEW, null, params("model", model, "dimension", dim, "bizModelId", 0L));
        List<String> opened = host.run("show");
        assertSaw(opened, "number = P1");
        assertSaw(opened, "startyear = 0");
        host.run("set name 财年");
        // the first start field set: the others keep their defaults (本年, 1月, 1日)
        host.run("set startmonth 2");
        // Start month 2 gives day choices 1 to 29, the longest February.
        assertSaw(host.run("show"), "startday {items=[1日, 2日, 3日, 4日, 5日, 6日, 7日, 8日, 9日, 10日, 11日, 12日, 13日, 14日, 15日, 16日, 17日, 18日, 19日, 20日, 21日, 22日, 23日, 24日, 25日, 26日, 27日, 28日, 29日]}");
        host.run("set startday 1");
        host.run("item toolbarap barsave");
        // Saved under the dimension's only group. Start year 0, month 2, day 1 ends the day before
        // the same date one year later: year 1, month 1, day 31.
        DynamicObject view = row("epbs_period_view", "id,parent,endyear,endmonth,endday", new QFilter("number", "=", "P1").and("dimension", "=", dim));
        assertEquals(group, view.getLong("parent"));
        assertEquals("1", view.getString("endyear"));
        assertEquals("1", view.getString("endmonth"));
        assertEquals("31", view.getString("endday"));

        host.run("close");
        open("epbs_period_view", OperationStatus.ADDNEW, null, params("model", model, "dimension", dim, "bizModelId", 0L));
        // The next view of the same dimension is numbered P2.
        assertSaw(host.run("show"), "number = P2");
        host.run("set periodtype 4");
        // Changing period type to 4 renumbers the view Z1.
        assertSaw(host.run("show"), "number = Z1");
        host.run("set startyear 0");
        host.run("set startmonth 3");
        host.run("set startday 1");
        // Start year 0, month 3, day 1 gives end year 1 and end month 2, the month before the
        // start one year later.
        assertSaw(host.run("show"), "endyear = 1");
        assertSaw(host.run("show"), "endmonth = 2");
    }

    @Test
    void addADimensionByHandThroughTheWizard() {
        long model = model();
        dimType("W" + tag, "Custom", "1", "epbs_membertree", "epbs_member");
        dimension(model, dimType("X" + tag, "Entity", "1", "epbs_membertree", "epbs_member"), "OLD" + tag, 3);
        open("epbs_dimension_form", OperationStatus.ADDNEW, null, params("model", model));
        // Next is refused until a dimension type is picked from the list.
        assertSaw(host.run("click btnnext"), "tip: 请选择维度类型。");
        host.run("select billlistap W" + tag);
        host.run("click btnnext");
        assertSaw(host.run("show"), "guidecontent {currenttab=tabpageap1}");
        // Choice 2 is entry by hand: number, name, short number and description typed on the
        // second tab.
        host.run("set radiogroupfield 2");
        host.run("set dimnumber NEW" + tag);
        host.run("set dimname 产品");
        host.run("set dimshortnumber N" + tag);
        host.run("set description 产品维度");
        List<String> finished = host.run("click btnnext");
        DynamicObject added = row("epbs_dimension", "id,dseq,dtypeid.number,shortnumber,model",
                new QFilter("number", "=", "NEW" + tag));
        assertSaw(finished, "closed: epbs_dimension_form returned " + added.getLong("id"));
        // The model already holds a dimension with dseq 3, so the new one gets 4.
        assertEquals(4, added.getInt("dseq"));
        assertEquals("W" + tag, added.getString("dtypeid.number"));
        assertEquals(model, added.getLong("model"));
    }

    @Test
    void addADimensionFromBaseDataThroughTheWizard() {
        long model = model();
        dimType("BD" + tag, "Custom", "1", "epbs_membertree", "epbs_member");
        long base = data("bos_assistantdata_detail", "{\"number\": \"R" + tag + "\", \"name\": \"区域\", \"enable\": \"1\"}");
        data("bos_assistantdata_detail", "{\"number\": \"OFF" + tag + "\", \"name\": \"停用\", \"enable\": \"0\"}");
        open("epbs_dimension_form", OperationStatus.ADDNEW, null, params("model", model));
        host.run("select billlistap BD" + tag);
        host.run("click btnnext");
        // Choice 1 lists base data. Only the enabled entry (enable "1") appears, and the add panel
        // is hidden.
        host.run("set radiogroupfield 1");
        String page = shown();
        assertTrue(page.contains("number=R" + tag + ",") && !page.contains("OFF" + tag) && page.contains("addflexpanelap hidden"), page);
        assertSaw(host.run("click btnnext"), "tip: 请选择基础资料。");
        host.run("select basebilllistap " + base);
        host.run("set baseshortnumber R" + tag);
        // A short number equal to the picked base data's number is refused, so another short
        // number is set.
        assertSaw(host.run("click btnnext"), "tip: 编码和简码不能一致。");
        host.run("set baseshortnumber S" + tag);
        List<String> finished = host.run("click btnnext");
        DynamicObject added = row("epbs_dimension", "id,name,shortnumber,basedataid,type,model", new QFilter("number", "=", "R" + tag));
        assertSaw(finished, "closed: epbs_dimension_form returned " + added.getLong("id"));
        // The new dimension takes its name and number from the base data, with type "1". Ids
        // compare as Long, since base and model are long and getLong boxes to Long.
        assertEquals(List.of("区域", "S" + tag, base, "1", model),
                List.of(added.getString("name"), added.getString("shortnumber"), added.getLong("basedataid"), added.getString("type"), added.getLong("model")));
    }

    @Test
    void aDimensionNumberOrShortNumberTakenOrAlikeIsRefused() {
        long model = model();
        dimType("Y" + tag, "Custom", "1", "epbs_membertree", "epbs_member");
        dimension(model, dimType("Z" + tag, "Entity", "1", "epbs_membertree", "epbs_member"), "OLD" + tag, 1);
        open("epbs_dimension_form", OperationStatus.ADDNEW, null, params("model", model));
        host.run("select billlistap Y" + tag);
        host.run("click btnnext");
        host.run("set radiogroupfield 2");
        host.run("set dimname 产品");
        host.run("set dimnumber OLD" + tag);
        host.run("set dimshortnumber Q" + tag);
        // Checks come in this order: duplicate number, number equal to short number, duplicate
        // short number, then the short-number format. Each is reached by fixing the one before.
        assertSaw(host.run("click btnnext"), "编码重复");
        host.run("set dimnumber P" + tag);
        host.run("set dimshortnumber P" + tag);
        assertSaw(host.run("click btnnext"), "编码和简码不能一致");
        host.run("set dimshortnumber OLD" + tag);
        assertSaw(host.run("click btnnext"), "简码重复");
        host.run("set dimshortnumber Q_" + tag);
        // An underscore breaks the short-number rule of letters and digits only.
        assertSaw(host.run("click btnnext"), "简码只能由英文字母和数字组成");
        // No refused attempt saves anything, so P plus tag never reaches the table.
        assertFalse(QueryServiceHelper.exists("epbs_dimension", new QFilter("number", "=", "P" + tag).toArray()));
    }

    private void manager(long model) {
        // Opens the manager for one model and then closes the licence notices its member lists
        // raise.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("epbs_dimension_manager");
        p.setPageId("epbs_dimension_manager-" + tag + "-" + (++pages));
        p.setCustomParam("model", model);
        host.createView(p, null);
        closeRefusals();
    }

    /** The member list of a view group, embedded in the manager, is refused by its licence check: the user closes the notice. */
    private void closeRefusals() {
        // Notices can stack, so closing repeats until the current page is no longer a notice.
        while ("epbs_textmsg".equals(host.current().getEntityId())) {
            host.run("close");
        }
    }

    /** A dimension with a view group, a view and a root member with one child; returns {dimension, group, view, root, child}. */
    private long[] dimensionWithMembers(long model, String type, String number, int dseq) {
        // The dimension type number is the given number plus "T". The group and view are both type
        // "1" in the same model.
        long dim = dimension(model, dimType(number + "T", type, "1", "epbs_membertree", "epbs_member"), number, dseq);
        long group = data("epbs_struct_view", "{\"number\": \"G" + number + "\", \"name\": \"视图组\", \"dimension\": " + dim
                + ", \"isgroup\": true, \"type\": \"1\", \"model\": " + model + "}");
        long view = data("epbs_struct_view", "{\"number\": \"V" + number + "\", \"name\": \"视图\", \"dimension\": " + dim
                + ", \"parent\": " + group + ", \"type\": \"1\", \"model\": " + model + "}");
        // The root sits at level 1 under parent 0, and the child at level 2 under the root.
        long root = member(model, dim, view, number, 0L, 1, 1);
        long child = member(model, dim, view, "C" + number, root, 2, 2);
        return new long[]{dim, group, view, root, child};
    }

    private long member(long model, long dim, long view, String number, long parent, int level, int dseq) {
        // isleaf is true only above level 1, so the root is stored as a branch and the child as a
        // leaf.
        return data("epbs_membertree", "{\"number\": \"" + number + "\", \"name\": \"" + number + "名\", \"view\": " + view
                + ", \"dimension\": " + dim + ", \"model\": " + model + ", \"level\": " + level + ", \"parent\": " + parent
                + ", \"enable\": true, \"dseq\": " + dseq + ", \"isleaf\": " + (level > 1) + ", \"isstandard\": true}");
    }

    private String shown() {
        return String.join("\n", host.run("show"));
    }

    @Test
    void theManagerShowsDimensionsViewsAndMembersByModelAndSearch() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        dimension(model, dimType("A" + tag + "T", "Account", "1", "epbs_membertree", "epbs_member"), "ACC" + tag, 2);
        long other = data("epbs_model", "{\"shownumber\": \"N" + tag + "\", \"name\": \"他体系\", \"srcappnum\": \"epbs\"}");
        dimension(other, dimType("B" + tag + "T", "Entity", "1", "epbs_membertree", "epbs_member"), "OTH" + tag, 1);
        manager(model);
        String page = shown();
        // The selected dimension prints with "*" and the others with "-", each as name(number).
        // The other model's dimension must not appear.
        assertTrue(page.contains("* E" + tag + "维(E" + tag + ")") && page.contains("- ACC" + tag + "维(ACC" + tag + ")"), page);
        assertTrue(page.contains("视图组 (" + ent[1] + ")") && page.contains("视图 (" + ent[2] + ")"), page);

        // Selecting a view passes the view id and its group id. The grid then lists the root and
        // the child, and the label names the dimension's members.
        host.run("node viewtree " + ent[2] + " " + ent[1]);
        page = shown();
        assertTrue(page.contains("treeentryentity[0]:") && page.contains("number_tree=E" + tag + " ") && page.contains("number_tree=CE" + tag + " "), page);
        assertTrue(page.contains("membername {text=E" + tag + "维维度成员}"), page);

        // Searching the second dimension's number makes it the selected one.
        host.run("search searchap ACC" + tag);
        assertTrue(shown().contains("* ACC" + tag + "维"));

        // Switching the model reloads the tree with only that model's dimensions.
        host.run("set model " + other);
        page = shown();
        assertTrue(page.contains("OTH" + tag + "维") && !page.contains("E" + tag + "维("), page);
    }

    @Test
    void viewsAndDimensionsAreAddedAndDeletedFromTheManager() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        long[] acc = dimensionWithMembers(model, "Account", "A" + tag, 2);
        manager(model);
        // Picking a group (parent 0) lets "add view" open the view form under that group.
        host.run("node viewtree " + ent[1] + " 0");
        closeRefusals();
        assertSaw(host.run("click btn_addview"), "opened: epbs_struct_view");
        host.run("set number W" + tag);
        host.run("set name 新视图");
        host.run("item toolbarap barsave");
        long added = row("epbs_struct_view", "id,parent", new QFilter("number", "=", "W" + tag)).getLong("id");
        host.run("close");
        closeRefusals();
        String page = shown();
        // After the form closes, the manager shows the new view selected.
        assertTrue(page.contains("* 新视图 (" + added + ")"), page);

        // Deleting a view warns that its members go too. Once confirmed, the record is gone.
        assertSaw(host.run("click btn_delview"), "confirm: 删除该视图的同时会删除其包含的所有视图成员");
        assertSaw(host.run("confirm yes"), "success: 删除成功。");
        closeRefusals();
        assertFalse(QueryServiceHelper.exists("epbs_struct_view", new QFilter("id", "=", added).toArray()));

        assertSaw(host.run("click btn_adddim"), "opened: epbs_dimension_form");
        host.run("close");
        closeRefusals();
        host.run("node dimtree " + acc[0] + " 0");
        closeRefusals();
        // Deleting a dimension asks first, naming it. After yes, both the row and its tree entry
        // are gone.
        assertSaw(host.run("click btn_deldim"), "confirm: 删除维度”A" + tag + "维”时");
        assertSaw(host.run("confirm yes"), "success: 删除成功。");
        closeRefusals();
        assertFalse(QueryServiceHelper.exists("epbs_dimension", new QFilter("id", "=", acc[0]).toArray()));
        assertFalse(shown().contains("A" + tag + "维("));
    }

    @Test
    void yearMembersAreAddedThenMovedDisabledEditedAndDeleted() {
        long model = model();
        long[] year = dimensionWithMembers(model, "Year", "Y" + tag, 1);
        manager(model);
        host.run("node viewtree " + year[2] + " " + year[1]);
        // Row 0 is the root, so the new years are added beneath it.
        host.run("select treeentryentity #0");
        assertSaw(host.run("item toolbarap member_add"), "opened: epbs_yearmember_add");
        host.run("set type 1");
        host.run("set startfy 2024");
        host.run("set presetyear 2");
        // Closing the add form instead of confirming saves nothing, so no 2024 member exists.
        host.run("op close");
        assertFalse(QueryServiceHelper.exists("epbs_membertree", new QFilter("number", "=", "2024").and("view", "=", year[2]).toArray()));
        host.run("item toolbarap member_add");
        host.run("set type 1");
        host.run("set startfy 2024");
        // Start year 2024 with presetyear 2 creates 2024 and 2025, each at level 2 under the root.
        // Their long number is root!year, and their aggregation is "~".
        host.run("set presetyear 2");
        List<String> saved = host.run("item toolbarap btnok");
        assertSaw(saved, "success: 保存成功。");
        assertSaw(saved, "closed: epbs_yearmember_add");
        String page = shown();
        assertTrue(page.contains("number_tree=2024 ") && page.contains("number_tree=2025 "), page);
        assertTrue(page.contains("level_tree=2 longnumber_tree=Y" + tag + "!2025 isgroupnode=false ") && page.contains("enable_tree=true number_tree=2025 "), page);
        DynamicObject y2025 = row("epbs_membertree", "id,parent,aggoprt,name", new QFilter("number", "=", "2025").and("view", "=", year[2]));
        assertEquals(year[3], y2025.getLong("parent"));
        assertEquals("~", y2025.getString("aggoprt"));

        host.run("select treeentryentity #1");
        host.run("item toolbarap member_move_down");
        page = shown();
        // Moving row 1 down places the child CY after 2024.
        assertTrue(page.indexOf("number_tree=CY" + tag) > page.indexOf("number_tree=2024"), page);

        host.run("select treeentryentity #1");
        assertSaw(host.run("item toolbarap member_disable"), "success: 禁用成功。");
        assertTrue(shown().contains("enable_tree=false"));

        // As user 2, who lacks the member-edit right, the number link is refused. The finally
        // block clears the property so the next link runs as the usual user.
        System.setProperty("kd.bos.user.id", "2");
        try {
            assertSaw(host.run("link number_tree 1"), "error: 无“维度管理”的“维度成员修改”权限");
        } finally {
            System.clearProperty("kd.bos.user.id");
        }
        assertSaw(host.run("link number_tree 1"), "opened: epbs_membertree");
        host.run("close");

        host.run("select treeentryentity #1");
        assertSaw(host.run("item toolbarap member_del"), "confirm: 确认删除当前成员及其所有下级成员？");
        assertSaw(host.run("confirm yes"), "success: 删除成功。");
        // Deleting a member removes its subtree too. The view held root, CY, 2024 and 2025, so
        // after deleting row 1, which has no children here, 3 remain.
        assertEquals(3, QueryServiceHelper.query("epbs_membertree", "id", new QFilter("view", "=", year[2]).toArray()).size());
    }
    private void importPage(long model, long dim, long view) {
        // The import page receives model, dimension and view ids as custom parameters, and the
        // member import plugin is added to it.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("epbs_import");
        p.setPageId("epbs_import-" + tag + "-" + (++pages));
        p.setCustomParam("modelId", model);
        p.setCustomParam("dimensionId", dim);
        p.setCustomParam("viewId", view);
        p.addCustPlugin(DimMemImportBasePlugin.class.getName());
        host.createView(p, null);
    }

    /** The downloaded template with data rows from the fourth row on, saved as a file to upload. */
    private String fileFromTemplate(String downloadLine, String[][] data, boolean dropHeader) throws Exception {
        // The download line starts with a label. The URL is cut from "file:" on and read as a
        // local path.
        String url = downloadLine.substring(downloadLine.indexOf("file:"));
        java.nio.file.Path file = java.nio.file.Files.createTempFile("members", ".xlsx");
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(java.net.URI.create(url)));
             org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            if (dropHeader) {
                // Dropping the third row (index 2) gives a file the import rejects as having the
                // wrong format.
                sheet.removeRow(sheet.getRow(2));
            }
            for (int r = 0; r < data.length; r++) {
                // Data starts at index 3, the fourth row, with every cell written as a string.
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(3 + r);
                for (int c = 0; c < data[r].length; c++) {
                    row.createCell(c).setCellValue(data[r][c]);
                }
            }
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
                book.write(out);
            }
        }
        return file.toString();
    }

    private String download(List<String> lines) {
        // Fails with every printed line when no download was offered, so the assertion shows what
        // the page said instead.
        return lines.stream().filter(l -> l.startsWith("download: ")).findFirst().orElseThrow(() -> new AssertionError(lines));
    }

    @Test
    void membersAreImportedFromTheDownloadedTemplate() throws Exception {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        importPage(model, ent[0], ent[2]);
        String template = download(host.run("click btndownload"));
        // Choice 1 is the import mode these tests use.
        host.run("set radiogroupfield 1");
        // Columns run number, name, parent number, an empty fourth column, and aggregation. M1 has
        // no parent and uses the subtract sign. M2 sits under M1 with the default sign.
        host.run("upload attachmentpanelap " + fileFromTemplate(template, new String[][]{
                {"M1" + tag, "华东", "", "", "减(-)"}, {"M2" + tag, "上海", "M1" + tag, "", ""}}, false));
        List<String> imported = host.run("click btnok");
        assertSaw(imported, "success: 导入成功。");
        assertSaw(imported, "closed: epbs_import");
        DynamicObject m1 = row("epbs_membertree", "id,parent,aggoprt,level,isleaf", new QFilter("number", "=", "M1" + tag));
        DynamicObject m2 = row("epbs_membertree", "id,parent,aggoprt,level,view", new QFilter("number", "=", "M2" + tag));
        // An empty parent puts M1 under the view's root. Gaining M2 as a child makes it a branch.
        assertEquals(ent[3], m1.getLong("parent"));
        assertEquals("-", m1.getString("aggoprt"));
        assertFalse(m1.getBoolean("isleaf"));
        assertEquals(m1.getLong("id"), m2.getLong("parent"));
        assertEquals("+", m2.getString("aggoprt"));
        // M2 lands at level 3: root 1, M1 2, M2 3. Its blank sign is stored as "+".
        assertEquals(3, m2.getInt("level"));
        assertEquals(ent[2], m2.getLong("view"));
    }

    @Test
    void aFileWithABadRowOrWithoutItsHeaderIsRefused() throws Exception {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        importPage(model, ent[0], ent[2]);
        String template = download(host.run("click btndownload"));
        host.run("set radiogroupfield 1");
        // Two bad rows: one names a parent NONE that does not exist, and the other reuses the
        // existing child CE plus tag.
        host.run("upload attachmentpanelap " + fileFromTemplate(template, new String[][]{
                {"M3" + tag, "华南", "NONE"}, {"CE" + tag, "已有"}}, false));
        List<String> refused = host.run("click btnok");
        assertSaw(refused, "tip: 导入数据存在错误，请查看详情。");
        String errors = download(refused);
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(java.net.URI.create(errors.substring(errors.indexOf("file:")))));
             org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // The error file keeps the template layout. Rows 3 and 4 carry the messages for the
            // first and second data rows in their first cell.
            assertEquals("上级编码“NONE”不存在。", book.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
            assertEquals("编码“CE" + tag + "”已存在。", book.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
        }
        // One bad row blocks the whole file, so even M3 is not saved.
        assertFalse(QueryServiceHelper.exists("epbs_membertree", new QFilter("number", "=", "M3" + tag).toArray()));

        importPage(model, ent[0], ent[2]);
        host.run("set radiogroupfield 1");
        host.run("upload attachmentpanelap " + fileFromTemplate(template, new String[][]{{"M4" + tag, "西南"}}, true));
        // Without the header row, the file is refused as the wrong template before any row is
        // checked.
        assertSaw(host.run("click btnok"), "tip: 上传文件包含不正确的格式文件，请下载正确的格式模板。");
        assertFalse(QueryServiceHelper.exists("epbs_membertree", new QFilter("number", "=", "M4" + tag).toArray()));
    }
    @Test
    void aViewGroupsMembersAreListedAndSearched() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        // GA and GB belong to the group and GX to the view, so a list for the group's viewGpId
        // shows only GA and GB.
        data("epbs_membertree", "{\"number\": \"GA" + tag + "\", \"name\": \"华北\", \"viewgp\": " + ent[1] + ", \"reftype\": 0, \"dimension\": " + ent[0] + "}");
        data("epbs_membertree", "{\"number\": \"GB" + tag + "\", \"name\": \"华南\", \"viewgp\": " + ent[1] + ", \"reftype\": 0, \"dimension\": " + ent[0] + "}");
        data("epbs_membertree", "{\"number\": \"GX" + tag + "\", \"name\": \"他组\", \"viewgp\": " + ent[2] + ", \"reftype\": 0, \"dimension\": " + ent[0] + "}");
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("epbs_viewgp_memberlist");
        p.setBillFormId("epbs_membertree");
        p.setPageId("epbs_viewgp_memberlist-" + tag + "-" + (++pages));
        p.setCustomParam("viewGpId", ent[1]);
        p.setCustomParam("dimName", "组织");
        host.createView(p, null);
        String page = shown();
        assertTrue(page.contains("GA" + tag) && page.contains("GB" + tag) && !page.contains("GX" + tag), page);
        // The search matches names: the name of GB alone leaves GB and hides GA.
        host.run("search searchmember 华南");
        page = shown();
        assertTrue(page.contains("GB" + tag) && !page.contains("GA" + tag), page);
    }

    @Test
    void theViewPickerListsTheGroupsViewsAndReturnsTheChosenOne() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        long other = data("epbs_struct_view", "{\"number\": \"GO" + tag + "\", \"name\": \"另一组\", \"dimension\": " + ent[0]
                + ", \"isgroup\": true, \"type\": \"1\"}");
        long second = data("epbs_struct_view", "{\"number\": \"VO" + tag + "\", \"name\": \"另一视图\", \"dimension\": " + ent[0]
                + ", \"parent\": " + other + ", \"type\": \"1\"}");
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("epbs_viewtreelistf7");
        p.setBillFormId("epbs_struct_view");
        p.setPageId("epbs_viewtreelistf7-" + tag + "-" + (++pages));
        p.setCustomParam("dimensionId", ent[0]);
        p.setCustomParam("bizModelId", 0L);
        host.createView(p, null);
        String page = shown();
        // At first the picker lists the views of the dimension's first group, VE, and not those
        // under GO.
        assertTrue(page.contains("VE" + tag) && !page.contains("VO" + tag), page);
        // Selecting GO in the tree switches the list to its view VO.
        host.run("node treeviewap " + other + " 0");
        page = shown();
        assertTrue(page.contains("VO" + tag) && !page.contains("VE" + tag), page);
        // Confirming with nothing selected gives a tip. After selecting, the picker returns the
        // chosen id in a list.
        assertSaw(host.run("click btnok"), "tip: 请选择一条数据");
        host.run("select billlistap " + second);
        assertSaw(host.run("click btnok"), "returned [" + second + "]");
    }
    @Test
    void periodMembersShowTheirDatesAndTheirFormFollowsTheMonth() {
        long model = model();
        long dim = dimension(model, dimType("PT" + tag, "Period", "1", "epbs_periodmembertree", "epbs_periodmember"), "PER" + tag, 1);
        long group = data("epbs_period_view", "{\"number\": \"PG\", \"name\": \"期间组\", \"dimension\": " + dim + ", \"isgroup\": true, \"type\": \"1\"}");
        long view = data("epbs_period_view", "{\"number\": \"P1\", \"name\": \"财年\", \"dimension\": " + dim + ", \"parent\": " + group
                + ", \"type\": \"1\", \"periodtype\": \"1\"}");
        // Start and end years of "0" print as the current year, so Q1 shows months 1 to 3 with
        // days 1 and 31.
        long q1 = data("epbs_periodmember", "{\"number\": \"Q1\", \"name\": \"一季度\", \"startyear\": \"0\", \"startmonth\": \"1\", \"startday\": \"1\","
                + " \"endyear\": \"0\", \"endmonth\": \"3\", \"endday\": \"31\"}");
        data("epbs_periodmembertree", "{\"number\": \"Q1\", \"name\": \"一季度\", \"view\": " + view + ", \"dimension\": " + dim + ", \"model\": " + model
                + ", \"level\": 1, \"member\": " + q1 + ", \"enable\": true, \"dseq\": 1}");
        manager(model);
        host.run("node viewtree " + view + " " + group);
        String page = shown();
        assertTrue(page.contains("startdate=本年 1月 1日") && page.contains("enddate=本年 3月 31日"), page);

        assertSaw(host.run("link number_tree 0"), "opened: epbs_periodmembertree");
        page = shown();
        // The form opens with the member's dates, and March offers days up to 31.
        assertTrue(page.contains("startmonth = 1") && page.contains("endday = 31") && page.contains("29日, 30日, 31日]"), page);
        host.run("set endmonth 2");
        page = shown();
        // Changing the end month to 2 resets the end day to 1 and cuts the choices at 29.
        assertTrue(page.contains("endday = 1") && page.contains("28日, 29日]"), page);
    }

    @Test
    void aMembersCustomPropertyIsEnteredOnTheMemberFormAndKept() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        // A text property, datatype "1", named Region. On the member form it shows as the field
        // prop_text_region.
        data("epbs_propertydefined", "{\"number\": \"Region\", \"name\": \"区域\", \"dimension\": " + ent[0] + ", \"model\": " + model
                + ", \"scope\": \"2\", \"datatype\": \"1\"}");
        long base = data("epbs_member", "{\"number\": \"P" + tag + "\", \"name\": \"华东\", \"dimension\": " + ent[0] + ", \"model\": " + model + "}");
        // Adds a member under the root in the given view. Each id carries an L suffix in the open
        // command.
        host.run("open epbs_membertree status=addnew modelId=" + model + "L dimensionId=" + ent[0] + "L viewId=" + ent[2] + "L parent=" + ent[3] + "L");
        host.run("set number P" + tag);
        host.run("set name 华东");
        host.run("set member " + base);
        host.run("set prop_text_region 沿海");
        assertSaw(host.run("op save"), "success: 保存成功。");
        DynamicObject saved = row("epbs_membertree", "id,model,dimension,view,parent,level,enable", new QFilter("number", "=", "P" + tag));
        // The saved member takes model, dimension, view and parent from the opening parameters,
        // and level 2 from being under the root.
        assertEquals(List.of(model, ent[0], ent[2], ent[3]), List.of(saved.getLong("model"), saved.getLong("dimension"), saved.getLong("view"), saved.getLong("parent")));
        assertEquals(List.of(2, true), List.of(saved.getInt("level"), saved.getBoolean("enable")));
        // The property value is stored against the base member's id, not the tree row's id.
        assertEquals("沿海", row("epbs_membpropval", "propval", new QFilter("memberid", "=", base)).getString("propval"));

        host.run("open epbs_membertree status=edit pkId=" + saved.getLong("id"));
        // Reopening the saved member shows the kept property value.
        assertTrue(shown().contains("prop_text_region = 沿海"));
    }

    /** a member with children below it (not a leaf) */
    private long branch(long model, long[] dim, String number, long parent, int level) {
        // Like member but always a branch, with dseq set to level plus 10.
        return data("epbs_membertree", "{\"number\": \"" + number + "\", \"name\": \"" + number + "名\", \"view\": " + dim[2]
                + ", \"dimension\": " + dim[0] + ", \"model\": " + model + ", \"level\": " + level + ", \"parent\": " + parent
                + ", \"enable\": true, \"dseq\": " + (level + 10) + ", \"isleaf\": false, \"isstandard\": true}");
    }

    @Test
    void membersBelowTheSecondLevelLoadWhenTheirParentIsExpanded() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        long second = branch(model, ent, "S" + tag, ent[3], 2);
        long third = branch(model, ent, "T" + tag, second, 3);
        member(model, ent[0], ent[2], "F" + tag, third, 4, 4);
        manager(model);
        host.run("node viewtree " + ent[2] + " " + ent[1]);
        String page = shown();
        // Only the first two levels load at first, so S (level 2) shows and T (level 3) does not.
        assertTrue(page.contains("number_tree=S" + tag + " ") && !page.contains("number_tree=T" + tag + " "), page);
        host.run("expand treeentryentity 2");
        page = shown();
        // Expanding row 2, S, loads T as row 3 with S as its parent id. F at level 4 stays
        // unloaded.
        assertTrue(page.contains("treeentryentity[3]:") && page.contains("pid=" + second + " ") && page.contains("number_tree=T" + tag + " "), page);
        assertFalse(page.contains("number_tree=F" + tag + " "), page);
        host.run("expand treeentryentity 3");
        host.run("expand treeentryentity 2");
        page = shown();
        // After expanding row 3 and then row 2 again, the grid holds five rows ending with F at
        // level 4 under T, and no sixth.
        assertTrue(page.contains("treeentryentity[4]:") && page.contains("pid=" + third + " ") && page.contains("level_tree=4"), page);
        assertFalse(page.contains("treeentryentity[5]"), page);
    }

    @Test
    void anotherModelShowsItsOwnDimensionsViewsAndMembers() {
        long model = model();
        long[] ent = dimensionWithMembers(model, "Entity", "E" + tag, 1);
        long other = data("epbs_model", "{\"shownumber\": \"N" + tag + "\", \"name\": \"他体系\", \"srcappnum\": \"epbs\"}");
        long[] oth = dimensionWithMembers(other, "Entity", "O" + tag, 1);
        manager(model);
        host.run("node viewtree " + ent[2] + " " + ent[1]);
        // Switching the model with a view selected closes the notices and lists the other model's
        // dimension with its own id.
        host.run("set model " + other);
        closeRefusals();
        assertTrue(shown().contains("* O" + tag + "维(O" + tag + ") (" + oth[0] + ")"), shown());
        host.run("node viewtree " + oth[2] + " " + oth[1]);
        String page = shown();
        // Selecting the other model's view shows only its members, CO and not CE.
        assertTrue(page.contains("number_tree=CO" + tag + " ") && !page.contains("number_tree=CE" + tag + " "), page);
    }
}
