/*
 * Exercises relation models in the modeling manager: fields over an entity dimension with picked
 * members, the unique-check setting, save-time refusals, and enabling that creates a database
 * table, then disabling and deleting. Each test first calls managerOnDomain. It writes a model, an
 * Entity dimension with a root and two child members, and a domain, optionally with an inherited
 * Year dimension, then opens the manager on that domain. The ids it keeps in fields feed addField,
 * member() and the assertions. Stored results are read back from epbs_bizmodel and
 * epbs_relationmodelentity.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class BizModelRelationJobTest extends HostTestSupport {

    /**
     * Used in every model, type and view number, and in the relation model number "RM" plus tag,
     * so bizModel() finds only this test's model.
     */
    private final String tag = Long.toString(System.nanoTime() % 100000);

    private long model;

    private long entity;

    /**
     * Ids of members E01 and E02, used for ticking in the member picker and for comparing saved
     * member ids.
     */
    private long east;

    private long north;

    private long data(String entity, String json) {
        return newId(host.run("data " + entity + " " + json));
    }

    /** A model with an entity dimension, its view and two members, and a business domain (with a Year dimension); the manager page opened on the domain. */
    private long managerOnDomain(boolean domainDimensions) {
        // The steps run in order: entity must be set before member() runs, because member() reads
        // the model and entity fields.
        model = data("epbs_model", "{\"shownumber\": \"R" + tag + "\", \"name\": \"体系" + tag + "\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\"}");
        long type = data("epbs_dimtype", "{\"number\": \"Entity" + tag + "\", \"name\": \"组织\", \"shortnumber\": \"Entity\", \"type\": \"Entity\", "
                + "\"appnumber\": \"epbs\", \"status\": \"1\", \"membertreemodel\": \"epbs_membertree\", \"basemembermodel\": \"epbs_member\", \"isshowview\": true}");
        entity = data("epbs_dimension", "{\"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"Entity\", \"model\": " + model
                + ", \"dtypeid\": " + type + ", \"dseq\": 1}");
        long view = data("epbs_struct_view", "{\"number\": \"EV" + tag + "\", \"name\": \"组织视图\", \"dimension\": " + entity + ", \"model\": "
                + model + ", \"type\": \"1\", \"createtime\": \"2026-01-01\"}");
        // The root has parent 0, and the children's long numbers are the root number plus "!" and
        // their own number.
        long root = member("Entity", "Entity", 0L, view);
        east = member("E01", "Entity!E01", root, view);
        north = member("E02", "Entity!E02", root, view);
        long domain = data("epbs_businessdomain", "{\"number\": \"RD" + tag + "\", \"name\": \"关系域\", \"model\": " + model + "}");
        // When true, Year is linked to the domain with dseq 1, so new relation models show it as
        // inherited row #0.
        if (domainDimensions) {
            long yearType = data("epbs_dimtype", "{\"number\": \"Year" + tag + "\", \"name\": \"财年\", \"shortnumber\": \"Year\", \"type\": \"Year\", "
                    + "\"appnumber\": \"epbs\", \"status\": \"1\", \"membertreemodel\": \"epbs_membertree\", \"basemembermodel\": \"epbs_member\"}");
            long year = data("epbs_dimension", "{\"number\": \"Year\", \"name\": \"财年\", \"shortnumber\": \"Year\", \"model\": " + model
                    + ", \"dtypeid\": " + yearType + ", \"dseq\": 2}");
            data("epbs_dimmodelref", "{\"model\": " + model + ", \"businessdomain\": " + domain + ", \"dimension\": " + year + ", \"dseq\": 1}");
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_modelingmanager");
        p.setCustomParam("model", model);
        host.createView(p, null);
        host.run("node domaintree " + domain);
        return domain;
    }

    /**
     * Only valid after model and entity are set; every member hangs under the entity dimension in
     * the given view.
     */
    private long member(String number, String longNumber, long parent, long view) {
        return data("epbs_membertree", "{\"number\": \"" + number + "\", \"name\": \"" + number + "名\", \"longnumber\": \"" + longNumber
                + "\", \"parent\": " + parent + ", \"model\": " + model + ", \"dimension\": " + entity + ", \"view\": " + view + ", \"enable\": true}");
    }

    /** 新增字段: a dimension-library field over the entity dimension, its member range picked in the member picker. */
    private void addField(String number, long member) {
        // Opens the field dialog, sets a type-1 field over the entity dimension, ticks one member
        // in the picker, confirms, and returns to the relation-model editor.
        host.run("op dim_add");
        host.run("set number " + number);
        host.run("set name 字段" + number);
        host.run("set type 1");
        host.run("set sourcedim 1");
        host.run("set dimension " + entity);
        host.run("click addmember");
        host.run("check lefttree " + member);
        host.run("click btn_sure");
        host.run("op btnok");
        host.run("close");
    }

    /**
     * Picks only dimlist row #0; when the domain has dimensions that row is the inherited Year, so
     * that test makes its own selection instead.
     */
    private void uniqueCheckFirstField() {
        host.run("click uniquecheck");
        host.run("select dimlist #0");
        host.run("click btnok");
    }

    /**
     * Finds the model by the tagged number RM; it returns null before the first save and after
     * deletion.
     */
    private DynamicObject bizModel() {
        return QueryServiceHelper.queryOne("epbs_bizmodel", "id,enable,cubenumber,uniquecheck",
                new QFilter("number", "=", "RM" + tag).toArray());
    }

    /**
     * One entry per member id stored on the field's dimmembers, within this test's model.
     */
    private List<Long> savedMembers(String field) {
        return QueryServiceHelper.query("epbs_relationmodelentity", "dimmembers.memberid memberid",
                new QFilter("number", "=", field).and("model", "=", model).toArray()).stream().map(r -> r.getLong("memberid")).toList();
    }

    @Test
    void relationModelGetsFieldsAndMembersIsSavedEnabledWithItsTableDisabledAndDeleted() {
        managerOnDomain(false);
        assertSaw(host.run("click relationadd"), "opened: epbs_relationmodel_edit");
        addField("f_org", east);
        assertSaw(host.run("show"), "entryentity[0]: viewname=组织视图");
        uniqueCheckFirstField();
        host.run("set number RM" + tag);
        host.run("set name 关系模型");
        assertSaw(host.run("item toolbarap btn_multisave"), "success: 保存成功。");
        assertEquals("2", bizModel().getString("enable"));
        assertEquals(List.of(east), savedMembers("f_org"));

        // Ticking north in the picker replaces the saved member rather than adding one, so the
        // list becomes [north].
        host.run("select dimlist #0");
        assertSaw(host.run("click addmember"), "opened: epbs_dimmemberrangef7");
        host.run("check lefttree " + north);
        host.run("click btn_sure");
        assertSaw(host.run("show"), "membernumber=E02");
        host.run("item toolbarap btn_multisave");
        assertEquals(List.of(north), savedMembers("f_org"));

        assertSaw(host.run("item toolbarap btn_enable"), "success: 启用成功。");
        DynamicObject enabled = bizModel();
        assertEquals("1", enabled.getString("enable"));
        // Enabling creates a table named "t_epbs_er_" plus the lowercased number, e.g. tag 67890
        // gives t_epbs_er_rm67890. A count of 0 over f_org shows that the column exists and the
        // table is empty; -1 would mean no result row.
        assertEquals("t_epbs_er_rm" + tag, enabled.getString("cubenumber"));
        assertEquals(Integer.valueOf(0), DB.query(DBRoute.base, "SELECT COUNT(f_org) FROM " + enabled.getString("cubenumber"), rs -> rs.next() ? rs.getInt(1) : -1));
        assertSaw(host.run("item toolbarap btn_disable"), "success: 禁用成功。");
        assertEquals("0", bizModel().getString("enable"));

        host.run("close");
        // The list row is selected by model id here, not by number.
        host.run("select bismodellist " + enabled.getLong("id"));
        host.run("item toolbarap baritemdel");
        assertSaw(host.run("confirm yes"), "成功删除1条数据。");
        assertNull(bizModel());
    }

    @Test
    void saveRefusesMissingEntriesNumbersDifferingOnlyInCasePresetColumnsAndATakenModelNumber() {
        managerOnDomain(false);
        host.run("click relationadd");
        // An empty editor reports the missing number and name together with the missing fields and
        // unique check in one message.
        assertSaw(host.run("item toolbarap btn_multisave"), "请按要求填写“编码”、“名称”。请新增字段并维护“唯一性校验“。");
        addField("f_org", east);
        addField("f_two", north);
        host.run("set number RM" + tag);
        host.run("set name 关系模型");
        assertSaw(host.run("item toolbarap btn_multisave"), "请输入“唯一性校验“。");
        uniqueCheckFirstField();
        host.run("select dimlist #1");
        // f_org and F_ORG differ only in case and are refused; fmodelid is a preset column name.
        // Nothing is stored until the entry gets a valid number.
        host.run("set dimnumber F_ORG");
        assertSaw(host.run("item toolbarap btn_multisave"), "编码”f_org,F_ORG”大小写不能重复。");
        host.run("set dimnumber fmodelid");
        assertSaw(host.run("item toolbarap btn_multisave"), "编码”fmodelid”为系统预制字段，不能重复，请更换编码。");
        assertNull(bizModel());
        host.run("set dimnumber f_two");
        assertSaw(host.run("item toolbarap btn_multisave"), "保存成功。");
        host.run("close");
        // A second model with the same number is refused.
        host.run("click relationadd");
        addField("f_org", east);
        uniqueCheckFirstField();
        host.run("set number RM" + tag);
        host.run("set name 同号模型");
        assertSaw(host.run("item toolbarap btn_multisave"), "当前体系下已存在编码为”RM" + tag + "“的模型。");
    }

    @Test
    void inheritedAndBuiltFieldsAreKeptADeletedFieldLeavesTheUniqueCheckAndSavedMembersStayOnReopening() {
        long domain = managerOnDomain(true);
        host.run("click relationadd");
        // Row #0 is the Year dimension inherited from the domain.
        assertSaw(host.run("show"), "dimlist[0]: businessdomainid_l=" + domain);
        addField("f_org", east);
        addField("f_two", north);
        // The unique check covers both fields (rows #1 and #2). Deleting row #2 drops f_two from
        // it, so only f_org is saved, with no comma.
        host.run("click uniquecheck");
        host.run("select dimlist #1 #2");
        host.run("click btnok");
        host.run("select dimlist #0");
        assertSaw(host.run("op deleteentry"), "”财年“是从业务模型继承的维度，不可删除。");
        host.run("select dimlist #2");
        host.run("op deleteentry");
        assertSaw(host.run("show"), "uniquecheck = 字段f_org");
        host.run("set number RM" + tag);
        host.run("set name 关系模型");
        host.run("item toolbarap btn_multisave");
        assertFalse(bizModel().getString("uniquecheck").contains(","));

        host.run("select dimlist #1");
        host.run("set dimname 组织字段");
        // Renaming after the save makes enabling ask to save first; yes saves the name and
        // enables.
        assertSaw(host.run("item toolbarap btn_enable"), "检测到未保存的修改，是否保存修改并启用？");
        host.run("confirm yes");
        assertEquals("1", bizModel().getString("enable"));
        assertEquals("组织字段", QueryServiceHelper.queryOne("epbs_relationmodelentity", "name",
                new QFilter("number", "=", "f_org").and("model", "=", model).toArray()).getString("name"));
        host.run("select dimlist #1");
        // Once the table column exists the field cannot be deleted.
        assertSaw(host.run("op deleteentry"), "”组织字段“的字段已建立关系表字段，不允许删除。");

        host.run("close");
        // Reopening shows the saved member E01, and on this enabled model the member-delete button
        // is disabled.
        host.run("link bismodellist.number 0");
        host.run("select dimlist #1");
        assertSaw(host.run("show"), "membernumber=E01");
        host.run("select entryentity #0");
        assertSaw(host.run("show"), "delmember disabled");
    }
}
