/*
 * Drives the modeling-manager page through the scripted host to add, validate, save, enable,
 * disable and delete multi-dimensional business models of one business domain. Before each test a
 * fresh data source, model and domain are written, with Entity, Account, Year and Period
 * dimensions, and only the non-account ones are linked to the domain. Each test opens the manager
 * on that domain, issues text commands through host.run and checks their output with assertSaw. It
 * then reads epbs_bizmodel and epbs_dimmodelref rows back to see what was stored. The OLAP server
 * is shared by every test of the class and is queried directly to see which dimensions reached a
 * cube.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.OlapServer;
import kd.epm.epbs.formplugin.HostTestSupport;

class BizModelMultiJobTest extends HostTestSupport {

    /**
     * Started once before all tests on a port the system picks and stopped after them; each test's
     * data source points at that port.
     */
    private static OlapServer olap;

    /**
     * The low five digits of nanoTime, e.g. 1234567890 gives "67890", appended to numbers such as
     * dimension types, views and the data source so rows from different test instances do not
     * share a number.
     */
    private final String tag = Long.toString(System.nanoTime() % 100000);

    private long model;

    private long domain;

    private long account;

    /**
     * Captured right after the Account dimension is built, because every later dimension() call
     * overwrites view.
     */
    private long accountView;

    @BeforeAll
    static void startOlap() throws IOException {
        // The map holds the user the data source logs in with; port 0 lets the system choose a
        // free port, which getPort() reads back.
        olap = new OlapServer(Map.of("olap", "secret")).start(0);
    }

    @AfterAll
    static void stopOlap() {
        olap.stop();
    }

    /**
     * Sends "data <entity> <json>" to the host, which writes the row, and newId pulls the new id
     * from the host's output; every fixture row in this class is created this way.
     */
    private long data(String entity, String json) {
        return newId(host.run("data " + entity + " " + json));
    }

    /**
     * The last view written by dimension(); callers must read it right after that call, before the
     * next one replaces it.
     */
    private long view;

    /** A dimension of a new type, with a view and a member under it; all but account and custom ones in the domain. */
    private long dimension(String type, int dseq) {
        // Only the type's number carries the tag; the dimension number stays the plain type, which
        // is what assertions such as "dimnumber_l=Entity" match.
        long dimType = data("epbs_dimtype", "{\"number\": \"" + type + tag + "\", \"name\": \"" + type + "\", \"shortnumber\": \"" + type
                + "\", \"type\": \"" + type + "\", \"appnumber\": \"epbs\", \"status\": \"1\", \"membertreemodel\": \"epbs_membertree\", "
                + "\"basemembermodel\": \"epbs_member\", \"isshowview\": true}");
        long dimension = data("epbs_dimension", "{\"number\": \"" + type + "\", \"name\": \"" + type + "维\", \"shortnumber\": \"" + type
                + "\", \"model\": " + model + ", \"dtypeid\": " + dimType + ", \"dseq\": " + dseq + "}");
        view = data("epbs_struct_view", "{\"number\": \"V" + type + tag + "\", \"name\": \"" + type + "视图\", \"dimension\": " + dimension
                + ", \"model\": " + model + ", \"type\": \"1\", \"createtime\": \"2026-01-01\"}");
        // One root member (parent 0) numbered type plus "01", so every view has a member under it.
        data("epbs_membertree", "{\"number\": \"" + type + "01\", \"name\": \"成员\", \"longnumber\": \"" + type + "01\", \"parent\": 0, \"model\": "
                + model + ", \"dimension\": " + dimension + ", \"view\": " + view + ", \"enable\": true}");
        // Account is left for the multi-model's own dimension list, which is why its saved row has
        // no source dimension. Custom reaches the domain only through the domain editor in
        // aDimensionAddedToTheDomainIsInheritedByItsMultiModels.
        if (!"Account".equals(type) && !"Custom".equals(type)) {
            data("epbs_dimmodelref", "{\"model\": " + model + ", \"businessdomain\": " + domain + ", \"dimension\": " + dimension
                    + ", \"aggoprttype\": \"3\", \"dseq\": " + dseq + ", \"dimviews\": [{\"view\": " + view + "}]}");
        }
        return dimension;
    }

    /** A model on the OLAP stand-in's data source, and a business domain holding its entity, year and period dimensions. */
    @BeforeEach
    void domainWithDimensions() {
        // The connection URL is built from the OLAP server's port and path, so enabling a model on
        // this data source creates its cube there.
        long ds = data("epbs_datasource", "{\"number\": \"DS" + tag + "\", \"dataconnect\": \"http://127.0.0.1:" + olap.getPort()
                + OlapServer.PATH + "\", \"username\": \"olap\", \"password\": \"secret\"}");
        model = data("epbs_model", "{\"shownumber\": \"M" + tag + "\", \"name\": \"体系\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\", \"datasource\": " + ds + "}");
        domain = data("epbs_businessdomain", "{\"number\": \"Sales" + tag + "\", \"name\": \"销售\", \"model\": " + model + "}");
        // The dseq values 1 to 4 set the row order of the editor's dimlist, so row #3 is Account
        // when tests select rows by index.
        dimension("Entity", 1);
        account = dimension("Account", 2);
        accountView = view;
        dimension("Year", 3);
        dimension("Period", 4);
    }

    /**
     * Opens the manager for the current model and selects the domain node; later commands such as
     * "click multiadd" act on that domain.
     */
    private void manager() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_modelingmanager");
        p.setCustomParam("model", model);
        host.createView(p, null);
        host.run("node domaintree " + domain);
    }

    /**
     * Looks up the model numbered Budget within this test's model; it returns null once the model
     * is deleted, which the delete assertions rely on.
     */
    private DynamicObject bizModel() {
        return QueryServiceHelper.queryOne("epbs_bizmodel", "id,enable,cubenumber,businessdomainid",
                new QFilter("number", "=", "Budget").and("model", "=", model).toArray());
    }

    /**
     * Returns true only when the server's "result" is Boolean TRUE; a missing or non-boolean
     * result counts as false.
     */
    private boolean olap(String command, String cube, String dimension) {
        JSONObject request = new JSONObject();
        request.put("command", command);
        request.put("cube", cube);
        request.put("dimension", dimension);
        return Boolean.TRUE.equals(olap.execute(request).get("result"));
    }

    @Test
    void multiModelIsAddedUnderItsDomainSavedEnabledOnTheCubeDisabledAndDeleted() {
        manager();
        assertSaw(host.run("click multiadd"), "opened: epbs_multibizmodel_edit");
        List<String> shown = host.run("show");
        assertSaw(shown, "dimlist[0]: dimtype_l=Entity(Entity)");
        assertSaw(shown, "dimnumber_l=Entity id=");
        assertSaw(shown, "dimnumber_l=Account id=" + account);
        host.run("set number Budget");
        host.run("set name 预算模型");
        assertSaw(host.run("op savemulti"), "success: 保存成功。");
        DynamicObject saved = bizModel();
        // A saved model has enable "2", enabling sets "1" and disabling sets "0". The cube number
        // is the model id followed by the number, e.g. model 42 gives "42Budget".
        assertEquals("2", saved.getString("enable"));
        assertEquals(model + "Budget", saved.getString("cubenumber"));
        assertEquals(domain, saved.getLong("businessdomainid"));
        // Rows come back ordered by dseq. The three domain dimensions are their own source
        // dimensions, while Account has none, and its null source is mapped to an empty string.
        assertEquals(List.of("Entity:Entity", "Year:Year", "Period:Period", "Account:"), QueryServiceHelper.query("epbs_dimmodelref",
                "dimension.number number,sourcedim.number source", new QFilter("bizmodel", "=", saved.getLong("id")).toArray(), "dseq")
                .stream().map(r -> r.getString("number") + ":" + (r.getString("source") == null ? "" : r.getString("source"))).toList());
        host.run("close");
        assertSaw(host.run("show"), "number=Budget");

        host.run("select bismodellist Budget");
        assertSaw(host.run("item toolbarap btn_enable"), "success: 启用成功。");
        String cube = bizModel().getString("cubenumber");
        assertEquals("1", bizModel().getString("enable"));
        // Each of the four dimensions must exist in the cube once the model is enabled.
        for (String dimension : new String[]{"Entity", "Account", "Year", "Period"}) {
            assertTrue(olap("existsDimension", cube, dimension), dimension);
        }
        host.run("select bismodellist Budget");
        assertSaw(host.run("item toolbarap btn_disable"), "success: 禁用成功。");
        assertEquals("0", bizModel().getString("enable"));
        // Each toolbar action needs the list row selected again before it runs.
        host.run("select bismodellist Budget");
        host.run("item toolbarap baritemdel");
        assertSaw(host.run("confirm yes"), "成功删除1条数据。");
        assertNull(bizModel());
        assertFalse(host.run("show").stream().anyMatch(l -> l.contains("number=Budget")));
    }

    /**
     * Leaves an unsaved multi-model editor open with number and name filled in; callers choose
     * which save operation to run.
     */
    private void newModel(String number) {
        manager();
        host.run("click multiadd");
        host.run("set number " + number);
        host.run("set name 预算模型");
    }

    @Test
    void numbersBreakingTheRuleOrAlreadyUsedAndModelsWithoutTheFourDefaultTypesAreRefused() {
        newModel("Budget");
        // These numbers are too short, start with an underscore or dash, are "all" or contain a
        // space, and each gets the same refusal.
        for (String number : new String[]{"ab", "_ab", "-ab", "all", "Bud get"}) {
            host.run("set number " + number);
            assertSaw(host.run("op savemulti"), "编码长度应为3到50个字符");
        }
        host.run("set number Budget");
        // Row #3 is Account; without it the model lacks an account-type dimension, which save
        // refuses.
        host.run("select dimlist #3");
        host.run("op deleteentry");
        assertSaw(host.run("op savemulti"), "需增加“科目”维度类型的维度。");
        host.run("close");
        newModel("Budget");
        assertSaw(host.run("op savemulti"), "success: 保存成功。");
        host.run("close");
        // A second editor reusing the number is refused, and the count below shows that only the
        // first model was stored.
        newModel("Budget");
        assertSaw(host.run("op savemulti"), "当前体系下已存在编码为“Budget”的模型。");
        assertEquals(1, QueryServiceHelper.query("epbs_bizmodel", "id", new QFilter("model", "=", model).toArray()).size());
    }

    @Test
    void dimensionsInheritedOrAlreadyInTheCubeAreKeptWithTheirSyncedViews() {
        newModel("Budget");
        // Enabling is refused before the first save; saveenablemulti saves and enables in one
        // step, which pushes Account into the cube.
        assertSaw(host.run("item toolbarap btn_enable"), "请先保存数据后再进行操作。");
        assertSaw(host.run("op saveenablemulti"), "success: 保存成功。");
        assertTrue(olap("existsDimension", model + "Budget", "Account"));
        host.run("item toolbarap btn_disable");
        // A second view of the Account dimension that has not been synced to the cube.
        long otherView = data("epbs_struct_view", "{\"number\": \"AV2" + tag + "\", \"name\": \"科目视图2\", \"dimension\": " + account
                + ", \"model\": " + model + ", \"type\": \"1\", \"createtime\": \"2026-01-01\"}");
        // Row #0 is Entity, inherited from the domain, and row #3 is Account, already in the cube;
        // both refuse deletion with different messages.
        host.run("select dimlist #0");
        assertSaw(host.run("op deleteentry"), "”Entity维“是从业务模型继承的维度，不可删除。");
        host.run("select dimlist #3");
        assertSaw(host.run("op deleteentry"), "”Account维“已同步到多维库，不可删除。");
        // Replacing the synced view with the new view alone is refused and the list keeps its old
        // value. Adding the new view beside the synced one is accepted.
        assertSaw(host.run("set dimview " + otherView), "“Account”为已同步的维度，必须包括“Account视图”视图。");
        assertSaw(host.run("show"), "dimview = [Account视图]");
        host.run("set dimview " + accountView + "," + otherView);
        assertSaw(host.run("show"), "dimview = [Account视图,科目视图2]");
        assertEquals(4, host.run("show").stream().filter(l -> l.contains("dimlist[")).count());
        // The editor holds unsaved view changes, so enabling asks whether to enable without
        // saving. Answering yes enables the model and disables the save button.
        assertSaw(host.run("item toolbarap btn_enable"), "是否不保存直接启用？");
        host.run("confirm yes");
        assertEquals("1", bizModel().getString("enable"));
        assertSaw(host.run("show"), "btn_multisave disabled");
    }

    @Test
    void aDimensionAddedToTheDomainIsInheritedByItsMultiModels() {
        newModel("Budget");
        host.run("op savemulti");
        host.run("close");
        // Created after the model is saved; because dimension() does not link Custom to the
        // domain, the following domain-editor steps add it.
        long custom = dimension("Custom", 5);
        long customView = view;
        // Opens the domain editor, adds a row of type 2 and picks the Custom dimension through its
        // F7 list before confirming the dialog.
        host.run("op editdomain");
        host.run("op dim_add");
        host.run("set type 2");
        host.run("f7 dimension");
        host.run("select billlistap " + custom);
        host.run("op returndata");
        host.run("op btnok");
        host.run("close");
        // In the domain editor, row #3 is now Custom and gets its view before the domain is saved.
        host.run("select dimlist #3");
        host.run("set dimview " + customView);
        assertSaw(host.run("op save"), "success: 保存成功。");
        // Saving the domain gives the multi-model a ref row for Custom as well, five in all;
        // sorting by number makes the check independent of dseq.
        assertEquals(List.of("Account", "Custom", "Entity", "Period", "Year"), QueryServiceHelper.query("epbs_dimmodelref",
                "dimension.number number", new QFilter("bizmodel", "=", bizModel().getLong("id")).toArray())
                .stream().map(r -> r.getString("number")).sorted().toList());
        host.run("close");
        host.run("select bismodellist Budget");
        // Reopening the model through its number link shows the inherited Custom row. A rename and
        // resave keeps exactly five refs.
        assertSaw(host.run("link bismodellist.number 0"), "opened: epbs_multibizmodel_edit");
        assertSaw(host.run("show"), "dimnumber_l=Custom id=" + custom);
        host.run("set name 预算模型二");
        assertSaw(host.run("op savemulti"), "success: 保存成功。");
        assertEquals("预算模型二", QueryServiceHelper.queryOne("epbs_bizmodel", "name", new QFilter("id", "=", bizModel().getLong("id")).toArray())
                .getString("name"));
        assertEquals(5, QueryServiceHelper.query("epbs_dimmodelref", "id", new QFilter("bizmodel", "=", bizModel().getLong("id")).toArray()).size());
    }

    @Test
    void aDomainSavesWithAMultiModelThatHasNoDimensionsYet() {
        // Written directly, so the model has no dimension refs; saving the domain must create one
        // per domain dimension, three in all.
        data("epbs_bizmodel", "{\"number\": \"Budget\", \"name\": \"预算模型\", \"model\": " + model + ", \"type\": \"1\", "
                + "\"businessdomainid\": " + domain + ", \"enable\": \"2\"}");
        manager();
        host.run("op editdomain");
        assertSaw(host.run("op save"), "success: 保存成功。");
        assertEquals(3, QueryServiceHelper.query("epbs_dimmodelref", "id", new QFilter("bizmodel", "=", bizModel().getLong("id")).toArray()).size());
    }

    @Test
    void enablingAMultiModelBesideARelationModelThatFailsLeavesItsDimensionsUnsynced() {
        newModel("Budget");
        host.run("op savemulti");
        host.run("close");
        // A relation model (type "2") beside the multi-model, with a field numbered "1st" that
        // enabling refuses as a table column name.
        long relation = data("epbs_bizmodel", "{\"number\": \"RM" + tag + "\", \"name\": \"关系模型\", \"model\": " + model
                + ", \"type\": \"2\", \"businessdomainid\": " + domain + ", \"enable\": \"0\"}");
        data("epbs_relationmodelentity", "{\"number\": \"1st\", \"name\": \"字段\", \"bizmodel\": " + relation + ", \"model\": " + model
                + ", \"type\": \"4\", \"datatye\": \"1\"}");
        host.run("node domaintree " + domain);
        // Both models are selected together; the relation model's failure leaves all four refs of
        // the multi-model with issync "0".
        host.run("select bismodellist Budget RM" + tag);
        assertSaw(host.run("item toolbarap btn_enable"), "字段编码“1st”不能作为关系表的列名");
        assertEquals(4, QueryServiceHelper.query("epbs_dimmodelref", "id", new QFilter("bizmodel", "=", bizModel().getLong("id"))
                .and("issync", "=", "0").toArray()).size());
    }
}
