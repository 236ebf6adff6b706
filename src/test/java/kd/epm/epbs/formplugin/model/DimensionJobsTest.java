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

class DimensionJobsTest extends HostTestSupport {

    private final String tag = Long.toString(System.nanoTime() % 100000);

    private int pages;

    private long data(String entity, String json) {
        return newId(host.run("data " + entity + " " + json));
    }

    private long dimType(String number, String type, String status, String treeModel, String baseModel) {
        return data("epbs_dimtype", "{\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"shortnumber\": \"" + number
                + "\", \"type\": \"" + type + "\", \"appnumber\": \"epbs\", \"status\": \"" + status + "\", \"membertreemodel\": \""
                + treeModel + "\", \"basemembermodel\": \"" + baseModel + "\", \"isshowview\": true}");
    }

    private long model() {
        return data("epbs_model", "{\"shownumber\": \"M" + tag + "\", \"name\": \"体系" + tag + "\", \"srcappnum\": \"epbs\", \"appnums\": \"epbs\"}");
    }

    private long dimension(long model, long dimType, String number, int dseq) {
        return data("epbs_dimension", "{\"number\": \"" + number + "\", \"name\": \"" + number + "维\", \"shortnumber\": \"" + number
                + "\", \"model\": " + model + ", \"dtypeid\": " + dimType + ", \"dseq\": " + dseq + "}");
    }

    private void open(String formId, OperationStatus status, Object pkId, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(status);
        p.setPkId(pkId);
        p.setCustomParams(params);
        p.setPageId(formId + "-" + tag + "-" + (++pages));
        host.showForm(p, null);
    }

    private DynamicObject row(String entity, String fields, QFilter filter) {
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
        assertSaw(host.run("op save"), "closed: epbs_dimtype returned");
        DynamicObject added = row("epbs_dimtype", "id,creator,name", new QFilter("number", "=", "T" + tag));
        assertEquals(1L, added.getLong("creator"));

        host.run("select billlistap T" + tag);
        host.run("item toolbarap barupdate");
        assertSaw(host.run("show"), "number disabled");
        host.run("set name 产品线");
        host.run("op save");
        assertEquals("产品线", row("epbs_dimtype", "name", new QFilter("id", "=", added.getLong("id"))).getString("name"));

        host.run("select billlistap T" + tag);
        assertSaw(host.run("item toolbarap btn_enable"), "success: 启用成功。");
        host.run("select billlistap T" + tag);
        host.run("item toolbarap bardelete");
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
        long used = dimType("U" + tag, "Custom", "2", "epbs_membertree", "epbs_member");
        dimension(model(), used, "UD" + tag, 1);
        listBehindLicence("epbs_dimtype");
        host.run("select billlistap U" + tag);
        host.run("item toolbarap bardelete");
        assertSaw(host.run("confirm yes"), "被引用，不可删除");
        assertTrue(QueryServiceHelper.exists("epbs_dimtype", new QFilter("id", "=", used).toArray()));

        host.run("select billlistap");
        assertSaw(host.run("item toolbarap barupdate"), "tip: 请选择一条数据。");
        host.run("item toolbarap baradd");
        host.run("set number U" + tag);
        host.run("set shortnumber N" + tag);
        host.run("set appnumber epbs");
        assertSaw(host.run("op save"), "编码重复");
        host.run("set number 产品");
        assertSaw(host.run("op save"), "编码只能由英文字母、数字和下划线组成");
    }

    private Map<String, Object> params(Object... keyValues) {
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
        long otherGroup = data("epbs_struct_view", "{\"number\": \"OG\", \"name\": \"他组\", \"dimension\": " + other + ", \"isgroup\": true, \"type\": \"1\"}");

        open("epbs_struct_view", OperationStatus.ADDNEW, null, params("isGroup", true, "model", model, "dimension", dim, "bizModelId", 0L));
        host.run("set number G" + tag);
        host.run("set name 管理组");
        host.run("set type 1");
        host.run("item toolbarap barsave");
        long group = row("epbs_struct_view", "id,isgroup,dimension", new QFilter("number", "=", "G" + tag)).getLong("id");
        assertSaw(host.run("close"), "closed: epbs_struct_view returned " + group);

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
        assertTrue(lookup.contains("G" + tag) && !lookup.contains("OG"), lookup);
        host.run("close");
        host.run("set name 法人视图");
        host.run("item toolbarap barsave");
        assertEquals("法人视图", row("epbs_struct_view", "name", new QFilter("id", "=", view.getLong("id"))).getString("name"));
        assertTrue(otherGroup > 0);
    }

    @Test
    void aPeriodViewIsNumberedAndEndsTheDayBeforeTheSameDayNextYear() {
        long model = model();
        long dim = dimension(model, dimType("P" + tag, "Period", "1", "epbs_periodmembertree", "epbs_periodmember"), "PD" + tag, 1);
        long group = data("epbs_period_view", "{\"number\": \"PG\", \"name\": \"期间组\", \"dimension\": " + dim + ", \"isgroup\": true, \"type\": \"1\"}");

        open("epbs_period_view", OperationStatus.ADDNEW, null, params("model", model, "dimension", dim, "bizModelId", 0L));
        assertSaw(host.run("show"), "number = P1");
        host.run("set name 财年");
        host.run("set startyear 0");
        host.run("set startmonth 2");
        assertSaw(host.run("show"), "startday {items=[1日, 2日, 3日, 4日, 5日, 6日, 7日, 8日, 9日, 10日, 11日, 12日, 13日, 14日, 15日, 16日, 17日, 18日, 19日, 20日, 21日, 22日, 23日, 24日, 25日, 26日, 27日, 28日, 29日]}");
        host.run("set startday 1");
        host.run("item toolbarap barsave");
        DynamicObject view = row("epbs_period_view", "id,parent,endyear,endmonth,endday", new QFilter("number", "=", "P1").and("dimension", "=", dim));
        assertEquals(group, view.getLong("parent"));
        assertEquals("1", view.getString("endyear"));
        assertEquals("1", view.getString("endmonth"));
        assertEquals("31", view.getString("endday"));

        host.run("close");
        open("epbs_period_view", OperationStatus.ADDNEW, null, params("model", model, "dimension", dim, "bizModelId", 0L));
        assertSaw(host.run("show"), "number = P2");
        host.run("set periodtype 4");
        assertSaw(host.run("show"), "number = Z1");
        host.run("set startyear 0");
        host.run("set startmonth 3");
        host.run("set startday 1");
        assertSaw(host.run("show"), "endyear = 1");
        assertSaw(host.run("show"), "endmonth = 2");
    }

    @Test
    void addADimensionByHandThroughTheWizard() {
        long model = model();
        dimType("W" + tag, "Custom", "1", "epbs_membertree", "epbs_member");
        dimension(model, dimType("X" + tag, "Entity", "1", "epbs_membertree", "epbs_member"), "OLD" + tag, 3);
        open("epbs_dimension_form", OperationStatus.ADDNEW, null, params("model", model));
        assertSaw(host.run("click btnnext"), "tip: 请选择维度类型。");
        host.run("select billlistap W" + tag);
        host.run("click btnnext");
        assertSaw(host.run("show"), "guidecontent {currenttab=tabpageap1}");
        host.run("set radiogroupfield 2");
        host.run("set dimnumber NEW" + tag);
        host.run("set dimname 产品");
        host.run("set dimshortnumber N" + tag);
        host.run("set description 产品维度");
        List<String> finished = host.run("click btnnext");
        DynamicObject added = row("epbs_dimension", "id,dseq,dtypeid.number,shortnumber,model",
                new QFilter("number", "=", "NEW" + tag));
        assertSaw(finished, "closed: epbs_dimension_form returned " + added.getLong("id"));
        assertEquals(4, added.getInt("dseq"));
        assertEquals("W" + tag, added.getString("dtypeid.number"));
        assertEquals(model, added.getLong("model"));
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
        assertSaw(host.run("click btnnext"), "编码重复");
        host.run("set dimnumber P" + tag);
        host.run("set dimshortnumber P" + tag);
        assertSaw(host.run("click btnnext"), "编码和简码不能一致");
        host.run("set dimshortnumber OLD" + tag);
        assertSaw(host.run("click btnnext"), "简码重复");
        host.run("set dimshortnumber Q_" + tag);
        assertSaw(host.run("click btnnext"), "简码只能由英文字母和数字组成");
        assertFalse(QueryServiceHelper.exists("epbs_dimension", new QFilter("number", "=", "P" + tag).toArray()));
    }
}
