/*
 * Tests drive the business-model forms through a scripted host: the dimension picker, the modeling
 * manager and its domain editor, the relation-field dialog, the unique-check picker and the
 * priority picker. Each test seeds records with `data`, opens a form through `open` or
 * `behindLicence`, sends text commands to `host.run`, and then checks the printed lines, the
 * form's return data, or the rows read back with `QueryServiceHelper`. The fields hold ids that
 * `modelWithDimensions` sets, so it must run before any helper that embeds `model`. `tag` is
 * appended to created numbers so that each test instance gets its own numbers.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class BizModelJobsTest extends HostTestSupport {

    /**
     * The remainder keeps the suffix to at most five digits; for example, a nanoTime of
     * 1234567890123 gives "90123".
     */
    private final String tag = Long.toString(System.nanoTime() % 100000);

    /**
     * Incremented before use in `open`, so the first page id ends in "-1" and no two pages opened
     * by one test share an id.
     */
    private int pages;

    /**
     * The id from `modelWithDimensions`; `dimension`, `view`, `member` and `defaultDomain` write
     * or filter on it, so it stays 0 until that method has run.
     */
    private long model;

    private long entityType;

    private long yearType;

    private long customType;

    private long entity;

    private long year;

    private long product;

    private long entityView;

    private long productView;

    /**
     * Sends "data <entity> <json>" to the host and turns the reply into the new record's id
     * through `newId`.
     */
    private long data(String entity, String json) {
        return newId(host.run("data " + entity + " " + json));
    }

    /**
     * Only the number carries `tag`, so each run creates a fresh type while name, shortnumber and
     * type keep the plain word; `showView` is written unquoted as a JSON boolean.
     */
    private long dimType(String type, boolean showView) {
        return data("epbs_dimtype", "{\"number\": \"" + type + tag + "\", \"name\": \"" + type + "\", \"shortnumber\": \"" + type
                + "\", \"type\": \"" + type + "\", \"appnumber\": \"epbs\", \"status\": \"1\", \"membertreemodel\": \"epbs_membertree\", \"basemembermodel\": \"epbs_member\", "
                + "\"isshowview\": " + showView + "}");
    }

    /**
     * The name is the number plus "维", which the assertions match later (for example "Entity维" and
     * "Product维"). `dseq` sets the order in which the default domain lists dimensions, which the
     * tests expect as Entity, Year, Period.
     */
    private long dimension(long dimType, String number, int dseq) {
        return data("epbs_dimension", "{\"number\": \"" + number + "\", \"name\": \"" + number + "维\", \"shortnumber\": \"" + number
                + "\", \"model\": " + model + ", \"dtypeid\": " + dimType + ", \"dseq\": " + dseq + "}");
    }

    /**
     * The name is the number plus "视图", so "YV90123" becomes "YV90123视图", the text the dimension
     * picker is expected to show in `dimview`.
     */
    private long view(long dimension, String number) {
        return data("epbs_struct_view", "{\"number\": \"" + number + "\", \"name\": \"" + number + "视图\", \"dimension\": " + dimension
                + ", \"model\": " + model + ", \"type\": \"1\", \"createtime\": \"2026-01-01\"}");
    }

    /** A model (体系) with an entity, a year and a custom dimension, each with a view. */
    private void modelWithDimensions() {
        // The model must exist first, because every dimension and view record embeds its id.
        // Year's type is created with `isshowview` false but still gets a view, whose id is not
        // kept.
        model = data("epbs_model", "{\"shownumber\": \"M" + tag + "\", \"name\": \"体系" + tag + "\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\"}");
        entityType = dimType("Entity", true);
        yearType = dimType("Year", false);
        customType = dimType("Custom", true);
        entity = dimension(entityType, "Entity", 1);
        year = dimension(yearType, "Year", 2);
        product = dimension(customType, "Product", 3);
        entityView = view(entity, "EV" + tag);
        view(year, "YV" + tag);
        productView = view(product, "PV" + tag);
    }

    /**
     * `keyValues` alternate key and value, and each key is cast to String; an odd count fails at
     * `keyValues[i + 1]`.
     */
    private FormView open(String formId, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParams(params);
        // Gives ids such as "epbs_uniquecheckref-90123-1", so repeated opens of one form do not
        // collide.
        p.setPageId(formId + "-" + tag + "-" + (++pages));
        return host.showForm(p, null);
    }

    /**
     * Unlike `open`, it sets no status or page id, passes parameters one by one through
     * `setCustomParam`, and builds the view with `createView` instead of `showForm`.
     */
    private FormView behindLicence(String formId, Object... keyValues) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setCustomParam((String) keyValues[i], keyValues[i + 1]);
        }
        return host.createView(p, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> returned(FormView view) {
        return (Map<String, Object>) view.getReturnData();
    }

    @Test
    void dimensionSelectionPicksAnExistingDimensionWithItsDefaultView() {
        modelWithDimensions();
        long domain = data("epbs_businessdomain", "{\"number\": \"D" + tag + "\", \"name\": \"域\", \"model\": " + model + "}");
        FormView form = open("epbs_bizmodel_dim_select", "model", model, "businessdomainid", domain,
                "dimTypeList", "[\"Entity\"]", "selectedIds", Arrays.asList(entity));
        assertSaw(host.run("show"), "dimtype = ");
        host.run("set type 2");
        host.run("f7 dimension");
        List<String> lookup = host.run("show");
        assertFalse(lookup.stream().anyMatch(l -> l.contains("Entity维")), () -> "the selected dimension is offered again: " + lookup);
        host.run("select billlistap " + year);
        host.run("op returndata");
        assertSaw(host.run("show"), "dimview = [YV" + tag + "视图]");
        host.run("op btnok");
        assertEquals(year, returned(form).get("dimension"));
    }

    @Test
    void aBusinessDomainTakesANewDimensionFromTheDialogWithItsDefaultViewAndSavesIt() {
        modelWithDimensions();
        periodDimension();
        behindLicence("epbs_modelingmanager", "model", model);
        host.run("op adddomain");
        host.run("op dim_add");
        host.run("set type 1");
        host.run("set dimtype " + customType);
        host.run("set dimnumber Market" + tag);
        host.run("set dimname 市场");
        host.run("set dimshortnumber MK");
        // A system property is JVM-wide, so the finally block clears it before the unrestricted
        // retry and before later tests.
        System.setProperty("kd.bos.user.id", "2");
        try {
            assertSaw(host.run("op btnok"), "无“维度管理”的“维度新增”权限");
        } finally {
            System.clearProperty("kd.bos.user.id");
        }
        host.run("op btnok");
        host.run("close");
        DynamicObject added = QueryServiceHelper.queryOne("epbs_dimension", "id,dtypeid", new QFilter("number", "=", "Market" + tag).toArray());
        // Selects the dimension's non-group view; the test then requires that view's parent to be
        // a group.
        DynamicObject view = QueryServiceHelper.queryOne("epbs_struct_view", "id,parent.isgroup isgroup",
                new QFilter("dimension", "=", added.getLong("id")).and("isgroup", "=", false).toArray());
        assertTrue(view.getBoolean("isgroup"));
        // Row 3 follows the three default rows Entity, Year and Period, and it must carry the new
        // dimension id, `changetype=2` and the view found above.
        assertSaw(host.run("show"), "dimlist[3]: dimtype_l=Custom(Custom) changetype=2 dimnumber_l=Market" + tag + " id=" + added.getLong("id")
                + " dimview_l=" + view.getLong("id"));
        host.run("set number Sales" + tag);
        host.run("set name 销售");
        assertSaw(host.run("op save"), "success: 保存成功。");
        long domain = QueryServiceHelper.queryOne("epbs_businessdomain", "id", new QFilter("number", "=", "Sales" + tag).toArray()).getLong("id");
        DynamicObject ref = QueryServiceHelper.queryOne("epbs_dimmodelref", "dimviews.view view", new QFilter("businessdomain", "=", domain)
                .and("dimension", "=", added.getLong("id")).toArray());
        assertEquals(view.getLong("id"), ref.getLong("view"));
        assertEquals(customType, added.getLong("dtypeid"));
        // `refid` on the new dimension must point at the domain just saved.
        assertEquals(domain, QueryServiceHelper.queryOne("epbs_dimension", "refid", new QFilter("id", "=", added.getLong("id")).toArray()).getLong("refid"));
    }

    /**
     * Pass 0 as `parent` for a root. `longNumber` joins the ancestor numbers with "!", as in
     * "Entity!E01".
     */
    private long member(long dimension, long view, String number, String longNumber, long parent) {
        return data("epbs_membertree", "{\"number\": \"" + number + "\", \"name\": \"" + number + "名\", \"longnumber\": \"" + longNumber
                + "\", \"parent\": " + parent + ", \"model\": " + model + ", \"dimension\": " + dimension + ", \"view\": " + view
                + ", \"enable\": true}");
    }

    @Test
    void relationFieldPicksItsMemberRangeAndReturnsTheField() {
        modelWithDimensions();
        long root = member(entity, entityView, "Entity", "Entity", 0L);
        long east = member(entity, entityView, "E01", "Entity!E01", root);
        FormView form = open("epbs_relationmodel_select", "model", model, "businessdomainid", 0L, "number_cache", "f_old");
        host.run("set number f_org");
        host.run("set name 组织字段");
        host.run("set type 1");
        host.run("set sourcedim 1");
        host.run("set dimension " + entity);
        assertSaw(host.run("op btnok"), "维度成员可选范围不能为空。");
        assertSaw(host.run("click addmember"), "opened: epbs_dimmemberrangef7");
        host.run("check lefttree " + east);
        host.run("click btn_sure");
        assertSaw(host.run("show"), "entryentity[0]: ");
        host.run("op btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> field = (Map<String, Object>) returned(form).get("data");
        assertEquals("f_org", field.get("dimnumber"));
        assertEquals("Entity", field.get("dimtable"));
        @SuppressWarnings("unchecked")
        List<Map<String, String>> members = (List<Map<String, String>>) field.get("member");
        assertEquals(String.valueOf(east), members.get(0).get("memberid"));
        assertEquals(String.valueOf(entityView), members.get(0).get("viewid"));
    }

    @Test
    void relationFieldNumbersBreakingTheRuleOrAlreadyUsedAreRefused() {
        modelWithDimensions();
        open("epbs_relationmodel_select", "model", model, "businessdomainid", 0L, "number_cache", "f_old,F_Two");
        host.run("set name 字段");
        host.run("set type 4");
        for (String number : new String[]{"_ab", "ab", "all", "f-x"}) {
            host.run("set number " + number);
            assertSaw(host.run("op btnok"), "编码长度应为3到50个字符");
        }
        // Refused as a duplicate of "F_Two" in `number_cache`, so the duplicate check is expected
        // to ignore case.
        host.run("set number f_two");
        assertSaw(host.run("op btnok"), "”f_two“编码重复。");
    }

    @Test
    void uniqueCheckReturnsTheFieldsSelectedAndKeptInStep() {
        FormView form = open("epbs_uniquecheckref", "type", "1", "priority_cache", "12", "dimlist",
                "[{\"id\":\"11\",\"dimnumber_l\":\"f_a\",\"dimname_l\":\"甲\"},{\"id\":\"12\",\"dimnumber_l\":\"f_b\",\"dimname_l\":\"乙\"},"
                        + "{\"id\":\"13\",\"dimnumber_l\":\"f_c\",\"dimname_l\":\"丙\"}]");
        assertSaw(host.run("show"), "f7selectedlistap: [乙]");
        host.run("select dimlist #0 #2");
        assertSaw(host.run("show"), "f7selectedlistap: [甲, 丙]");
        host.run("click btnok");
        assertEquals("11,13", returned(form).get("selectData"));
    }

    @Test
    void priorityOrdersTheTickedDimensionsAndReturnsThem() {
        FormView form = behindLicence("epbs_priorityref", "priority_cache", "22", "dimlist",
                "[{\"id\":\"21\",\"dimnumber_l\":\"Entity\",\"dimname_l\":\"组织\"},{\"id\":\"22\",\"dimnumber_l\":\"Year\",\"dimname_l\":\"财年\"},"
                        + "{\"id\":\"23\",\"dimnumber_l\":\"Product\",\"dimname_l\":\"产品\"}]");
        assertSaw(host.run("show"), "entryentity[0]: ");
        host.run("check lefttree 23");
        host.run("check lefttree 21");
        host.run("select entryentity #2");
        host.run("click btn_moveup");
        host.run("search searchlist year");
        host.run("click btn_sure");
        assertEquals("22,21,23", returned(form).get("selectData"));
    }

    @Test
    void priorityFindsUpwardAfterTheRowFoundLastIsRemoved() {
        behindLicence("epbs_priorityref", "priority_cache", "21,22,23", "dimlist",
                "[{\"id\":\"21\",\"dimnumber_l\":\"Entity\",\"dimname_l\":\"组织\"},{\"id\":\"22\",\"dimnumber_l\":\"Year\",\"dimname_l\":\"财年\"},"
                        + "{\"id\":\"23\",\"dimnumber_l\":\"Product\",\"dimname_l\":\"产品\"}]");
        host.run("search searchlist Product");
        host.run("select entryentity #1 #2");
        host.run("click btn_remove");
        host.run("search searchlist Entity");
        List<String> shown = host.run("click listup");
        assertFalse(shown.stream().anyMatch(l -> l.startsWith("error") || l.contains("未找到匹配项")), () -> "the upward search fails: " + shown);
    }

    /**
     * Period gets dseq 4 and a view; tests that open the manager call it so that the default
     * domain has three dimensions.
     */
    private long periodDimension() {
        long period = dimension(dimType("Period", false), "Period", 4);
        view(period, "PDV" + tag);
        return period;
    }

    /**
     * `queryOne` on the model filter; the tests call it while the model has exactly one domain,
     * the default one the manager page creates.
     */
    private long defaultDomain() {
        return QueryServiceHelper.queryOne("epbs_businessdomain", "id", new QFilter("model", "=", model).toArray()).getLong("id");
    }

    @Test
    void managerPageCreatesTheDefaultDomainOnceAndListsDomainsAndTheirModels() {
        modelWithDimensions();
        periodDimension();
        behindLicence("epbs_modelingmanager", "model", model);
        behindLicence("epbs_modelingmanager", "model", model);
        assertEquals(1, QueryServiceHelper.query("epbs_businessdomain", "id", new QFilter("model", "=", model).toArray()).size());
        long domain = defaultDomain();
        assertEquals(List.of("Entity", "Year", "Period"), QueryServiceHelper.query("epbs_dimmodelref", "dimension.number number",
                new QFilter("businessdomain", "=", domain).toArray(), "dseq").stream().map(r -> r.getString("number")).toList());
        data("epbs_bizmodel", "{\"number\": \"BM" + tag + "\", \"name\": \"预算模型\", \"model\": " + model + ", \"type\": \"1\", "
                + "\"businessdomainid\": " + domain + ", \"enable\": \"0\"}");
        assertSaw(host.run("show"), "* 默认 (" + domain + ")");
        host.run("node domaintree #");
        List<String> shown = host.run("show");
        assertSaw(shown, "domainflex visible");
        assertSaw(shown, "number=Default_Business_Domain");
        host.run("node domaintree " + domain);
        shown = host.run("show");
        assertSaw(shown, "modelflex visible");
        assertSaw(shown, "number=BM" + tag);
    }

    /** In the domain editor: the dimension dialog, an existing dimension picked in it. */
    private void pickInTheDimensionDialog(long dimension) {
        host.run("op dim_add");
        host.run("set type 2");
        host.run("f7 dimension");
        host.run("select billlistap " + dimension);
        host.run("op returndata");
    }

    @Test
    void businessDomainAddsDimensionsChecksAndSavesThemAndKeepsThoseARelationFieldUses() {
        modelWithDimensions();
        periodDimension();
        behindLicence("epbs_modelingmanager", "model", model);
        host.run("op adddomain");
        assertSaw(host.run("show"), "dimlist[2]: ");
        pickInTheDimensionDialog(product);
        host.run("op btnok");
        host.run("close");
        assertSaw(host.run("show"), "dimlist[3]: ");
        host.run("set number _Sales");
        host.run("set name 销售");
        assertSaw(host.run("op save"), "编码长度应为3到50个字符");
        host.run("set number Sales" + tag);
        assertSaw(host.run("op save"), "tip: 维度Product的视图为空，请检查。");
        host.run("set dimview " + productView);
        assertSaw(host.run("op save"), "success: 保存成功。");
        DynamicObject saved = QueryServiceHelper.queryOne("epbs_businessdomain", "id", new QFilter("number", "=", "Sales" + tag).toArray());
        long domain = saved.getLong("id");
        assertEquals(List.of("Entity", "Year", "Period", "Product"), QueryServiceHelper.query("epbs_dimmodelref", "dimension.number number",
                new QFilter("businessdomain", "=", domain).toArray(), "dseq").stream().map(r -> r.getString("number")).toList());
        host.run("close");
        assertSaw(host.run("show"), "- 销售 (" + domain + ")");

        long relation = data("epbs_bizmodel", "{\"number\": \"RM" + tag + "\", \"name\": \"关系模型\", \"model\": " + model
                + ", \"type\": \"2\", \"businessdomainid\": " + domain + ", \"enable\": \"0\"}");
        // A relation-model field bound to Product through `dimensionid` makes deleting row 3 fail
        // with a message naming the relation model, and the row must stay.
        data("epbs_relationmodelentity", "{\"number\": \"Product\", \"name\": \"产品\", \"bizmodel\": " + relation + ", \"model\": " + model
                + ", \"type\": \"1\", \"dimensionid\": " + product + ", \"businessdomainid\": " + domain + "}");
        host.run("node domaintree " + domain);
        host.run("op editdomain");
        host.run("select dimlist #3");
        assertSaw(host.run("op deleteentry"), "”Product维“被关系模型关系模型(RM" + tag + ")引用，不可删除。");
        host.run("select dimlist #3");
        assertSaw(host.run("show"), "dimlist[3]: ");
    }

    @Test
    void aDomainWhoseRelationModelTookItsDimensionsSavesAgainButNotWithAFieldTheUserAdded() {
        modelWithDimensions();
        periodDimension();
        behindLicence("epbs_modelingmanager", "model", model);
        long domain = defaultDomain();
        long relation = data("epbs_bizmodel", "{\"number\": \"RM" + tag + "\", \"name\": \"关系模型\", \"model\": " + model
                + ", \"type\": \"2\", \"businessdomainid\": " + domain + ", \"enable\": \"0\"}");
        data("epbs_relationmodelentity", "{\"number\": \"Entity\", \"name\": \"组织\", \"bizmodel\": " + relation + ", \"model\": " + model
                + ", \"type\": \"2\", \"dimensionid\": " + entity + ", \"businessdomainid\": " + domain + "}");
        data("epbs_relationmodelentity", "{\"number\": \"Year\", \"name\": \"财年\", \"bizmodel\": " + relation + ", \"model\": " + model
                + ", \"type\": \"2\", \"dimensionid\": " + year + ", \"businessdomainid\": " + domain + "}");
        data("epbs_relationmodelentity", "{\"number\": \"Product\", \"name\": \"产品\", \"bizmodel\": " + relation + ", \"model\": " + model
                + ", \"type\": \"4\", \"datatye\": \"1\"}");
        host.run("node domaintree " + domain);
        host.run("op editdomain");
        host.run("select dimlist #0");
        assertSaw(host.run("op save"), "success: 保存成功。");
        host.run("select dimlist #1");
        assertSaw(host.run("op save"), "success: 保存成功。");
        pickInTheDimensionDialog(product);
        assertSaw(host.run("op btnok"), "维度“Product”已被关系模型“RM" + tag + "”的字段使用。");
    }
}
