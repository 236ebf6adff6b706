/*
 * Exercises the parameter-setting list and its edit forms: listing by model tab and tree node,
 * editing values through the default and common forms, reset, cache check, KSQL export and
 * deletion. It also covers audit-log switching that depends on an Elasticsearch server, and
 * designing parameters in dev mode. Before each test the common cache is cleared and preset
 * parameters are deleted. Rows with fixed ids are then written: two apps, a bcm model administered
 * by user 1, a parameter tree, a page-size parameter with a model-0 value, and the audit-log
 * parameter. Values are read back through paramValue and ParamSettingServiceHelper, and the system
 * properties tests set are cleared afterwards.
 */
package kd.epm.epbs.formplugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Database;
import kd.bos.standin.ElasticsearchServer;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class ParamJobsTest extends HostTestSupport {

    @BeforeEach
    void data() {
        // Cleared first so values cached by an earlier test do not hide the rows rewritten below.
        GlobalCacheServiceHelper.getCommonCache().invalidateAll();
        DeleteServiceHelper.delete("epbs_preset_param", null);
        host.run("data epbs_apptype {\"id\": 301, \"number\": \"epbs\", \"name\": \"基础服务\"}");
        host.run("data epbs_apptype {\"id\": 302, \"number\": \"bcm\", \"name\": \"合并\"}");
        // Model 311 belongs to app bcm, and user 1 is its administrator, so it is the model shown
        // on the model tab.
        host.run("data epbs_model {\"id\": 311, \"shownumber\": \"PM1\", \"name\": \"合并体系\", \"appnums\": \"bcm\", \"srcappnum\": \"bcm\"}");
        host.run("data epbs_model_admin {\"id\": 312, \"model\": 311, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"1\"}");
        // Tree: root 321 with children log 322 (app epbs) and audit 323 (app bcm); parameters
        // attach to nodes through nodeids.
        host.run("data epbs_paramsettree {\"id\": 321, \"number\": \"root\", \"name\": \"全部\", \"longnumber\": \"root\", \"appnum\": \"epbs\"}");
        host.run("data epbs_paramsettree {\"id\": 322, \"number\": \"log\", \"name\": \"日志\", \"parent\": 321, \"longnumber\": \"root!log\", \"appnum\": \"epbs\", \"dseq\": 1}");
        host.run("data epbs_paramsettree {\"id\": 323, \"number\": \"audit\", \"name\": \"审计\", \"parent\": 321, \"longnumber\": \"root!audit\", \"appnum\": \"bcm\", \"dseq\": 2}");
        // Default "100" with a stored value "200" for model 0, the value the no-model tab shows;
        // reset brings it back to "100".
        host.run("data epbs_preset_param {\"id\": 331, \"number\": \"POlapLogPageSize\", \"name\": \"日志每页条数\", \"type\": 1, \"formtype\": 0,"
                + " \"defaultparams\": \"100\", \"issys\": true, \"isenable\": true, \"isshow\": true, \"appliedapp\": \" \", \"nodeids\": [322],"
                + " \"entryentity\": [{\"model\": 0, \"params\": \"200\"}]}");
        auditLogParam(",bcm,");
    }

    /**
     * Six controls of types 0, 1, 4, 11, 13 and 8. Title is mandatory, mode has one combo value
     * "1", and owner refers to bos_user; editValuesThroughTheCommonFormAndSeeThemAgain fills each
     * one.
     */
    private static final String COMMON_FORM = "{\"controls\": ["
            + "{\"type\": 0, \"number\": \"title\", \"name\": {\"zh_CN\": \"标题\"}, \"styles\": {\"mustInput\": true}},"
            + "{\"type\": 1, \"number\": \"count\", \"name\": {\"zh_CN\": \"数量\"}},"
            + "{\"type\": 4, \"number\": \"mode\", \"name\": {\"zh_CN\": \"方式\"}, \"styles\": {\"comboxItems\": [{\"title\": {\"zh_CN\": \"快\"}, \"value\": \"1\"}]}},"
            + "{\"type\": 11, \"number\": \"day\", \"name\": {\"zh_CN\": \"日期\"}},"
            + "{\"type\": 13, \"number\": \"period\", \"name\": {\"zh_CN\": \"期间\"}},"
            + "{\"type\": 8, \"number\": \"owner\", \"name\": {\"zh_CN\": \"负责人\"}, \"styles\": {\"baseEntityId\": \"bos_user\"}}]}";

    /**
     * Built as a map and serialized with fastjson so the nested form JSON is escaped for it; the
     * parameter sits on node 322 and is row 1 of the no-model tab.
     */
    private void commonParam() {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("id", 333);
        param.put("number", "PCOMMON");
        param.put("name", "通用参数");
        param.put("type", 6);
        param.put("formtype", 1);
        param.put("form", COMMON_FORM);
        param.put("defaultparams", "{}");
        param.put("issys", true);
        param.put("isenable", true);
        param.put("isshow", true);
        param.put("appliedapp", " ");
        param.put("nodeids", List.of(322));
        host.run("data epbs_preset_param " + JSON.toJSONString(param));
    }

    /**
     * Always id 332 on node 323, with opendatalog false by default; only the applied app differs
     * between calls.
     */
    private void auditLogParam(String appliedApp) {
        host.run("data epbs_preset_param {\"id\": 332, \"number\": \"EPM001\", \"name\": \"审计日志\", \"type\": 6, \"formtype\": 2,"
                + " \"form\": \"epbs_param_epm001\", \"defaultparams\": \"{\\\"opendatalog\\\":false}\", \"isolate\": true, \"issys\": true,"
                + " \"isenable\": true, \"isshow\": true, \"appliedapp\": \"" + appliedApp + "\", \"nodeids\": [323]}");
    }

    @AfterEach
    void clear() {
        // Set by the dev-mode test; cleared after each test so later tests run outside dev mode.
        System.clearProperty("epbs.devmodel");
    }

    private void openList() {
        listBehindLicence("epbs_param_setlist");
    }


    /**
     * Returns params of the first entry row whose model equals modelId, skipping rows without
     * params, or null when there is none; e.g. after a reset, model 0 gives "100".
     */
    private static String paramValue(String number, long modelId) {
        return QueryServiceHelper.query("epbs_preset_param", "entryentity.model,entryentity.params",
                new QFilter("number", "=", number).toArray()).stream()
                .filter(r -> r.get("entryentity.params") != null && r.getLong("entryentity.model") == modelId)
                .map(r -> r.getString("entryentity.params")).findFirst().orElse(null);
    }

    @Test
    void listByTabModelAndNode() {
        // A node with its own parameter, used to show that selecting node 322 filters POther out.
        host.run("data epbs_paramsettree {\"id\": 324, \"number\": \"other\", \"name\": \"其他\", \"parent\": 321, \"longnumber\": \"root!other\", \"appnum\": \"epbs\", \"dseq\": 3}");
        host.run("data epbs_preset_param {\"id\": 335, \"number\": \"POther\", \"name\": \"其他参数\", \"type\": 0, \"defaultparams\": \"x\","
                + " \"issys\": true, \"isenable\": true, \"isshow\": true, \"appliedapp\": \" \", \"nodeids\": [324]}");
        openList();
        List<String> byModel = host.run("show");
        // The model tab shows parameters on nodes of the selected model's app (bcm), so the epbs
        // page-size parameter and its node are absent.
        assertSaw(byModel, "model = 合并体系");
        assertSaw(byModel, "number=EPM001");
        assertSaw(byModel, "- 审计 (323)");
        assertFalse(byModel.stream().anyMatch(l -> l.contains("POlapLogPageSize") || l.contains("日志 (322)")));

        host.run("tab tabap nonemodel");
        List<String> noModel = host.run("show");
        assertSaw(noModel, "number=POlapLogPageSize, name=日志每页条数, desc=, entryentity.params=200");
        assertSaw(noModel, "number=POther");
        assertSaw(noModel, "- 日志 (322)");
        assertFalse(noModel.stream().anyMatch(l -> l.contains("EPM001")));

        // Selecting node 322 narrows the list to parameters attached to it.
        host.run("node treeviewap 322 321");
        List<String> byNode = host.run("show");
        assertSaw(byNode, "number=POlapLogPageSize");
        assertFalse(byNode.stream().anyMatch(l -> l.contains("POther")));
    }

    @Test
    void editAValueThroughTheDefaultForm() {
        openList();
        host.run("tab tabap nonemodel");
        assertSaw(host.run("link number 0"), "opened: epbs_paramsetting_default");
        List<String> form = host.run("show");
        assertSaw(form, "params = 200");
        assertSaw(form, "number disabled");
        host.run("set params 300");
        List<String> saved = host.run("click btnok");
        assertSaw(saved, "closed: epbs_paramsetting_default");
        assertSaw(saved, "success: 修改成功。");
        assertSaw(host.run("show"), "entryentity.params=300");
        assertEquals("300", paramValue("POlapLogPageSize", 0L));
        // The helper reads 300 straight after the save, so the saved value is what later reads
        // get.
        assertEquals(300, ParamSettingServiceHelper.getInt(0L, "POlapLogPageSize"));
    }

    @Test
    void aValueMustBeFilledInAndUnsavedChangesAreConfirmed() {
        openList();
        host.run("tab tabap nonemodel");
        host.run("link number 0");
        // An empty value is refused. Closing with changes asks for confirmation, while closing an
        // unchanged form closes at once.
        host.run("set params");
        assertSaw(host.run("click btnok"), "tip: 请按要求填写“参数值”。");
        assertSaw(host.run("close"), "confirm: 检测到您有更改内容，是否不保存直接退出？");
        assertSaw(host.run("confirm yes"), "closed: epbs_paramsetting_default");
        assertEquals("200", paramValue("POlapLogPageSize", 0L));

        host.run("link number 0");
        assertSaw(host.run("close"), "closed: epbs_paramsetting_default");
    }

    @Test
    void editValuesThroughTheCommonFormAndSeeThemAgain() {
        commonParam();
        openList();
        host.run("tab tabap nonemodel");
        assertSaw(host.run("link number 1"), "opened: epbs_paramsetting_common");
        assertSaw(host.run("click btnok"), "tip: 标题不能为空。");
        host.run("set title 月报");
        host.run("set count 5");
        host.run("set mode 1");
        host.run("set day 2026-12-01");
        // The period control is set through separate start and end date fields.
        host.run("set period_startdate 2026-01-01");
        host.run("set period_enddate 2026-03-31");
        host.run("set owner 2");
        assertSaw(host.run("click btnok"), "success: 修改成功。");
        // The stored value is a JSON object keyed by control number; owner is stored as id 2 and
        // shown by name on reopening.
        JSONObject saved = JSON.parseObject(paramValue("PCOMMON", 0L));
        assertEquals("月报", saved.getString("title"));
        assertEquals(2L, saved.getLongValue("owner"));

        host.run("link number 1");
        List<String> again = host.run("show");
        assertSaw(again, "title = 月报");
        assertSaw(again, "count = 5");
        assertSaw(again, "day = 2026-12-01");
        assertSaw(again, "period_enddate = 2026-03-31");
        assertSaw(again, "owner = 张三");
    }

    @Test
    void resetDeleteCheckTheCacheAndExportKsql() {
        host.run("data epbs_preset_param {\"id\": 336, \"number\": \"PMine\", \"name\": \"自建参数\", \"type\": 0, \"defaultparams\": \"a\","
                + " \"isenable\": true, \"isshow\": true, \"appliedapp\": \" \", \"nodeids\": [322]}");
        openList();
        host.run("tab tabap nonemodel");
        // Reset without a selected row is refused.
        assertSaw(host.run("item toolbarap bar_reset"), "tip: 请选择需要删除的行记录。");
        host.run("select billlistap POlapLogPageSize");
        assertSaw(host.run("item toolbarap bar_reset"), "confirm: 是否确认重置？");
        assertSaw(host.run("confirm yes"), "success: 重置成功。");
        assertEquals("100", paramValue("POlapLogPageSize", 0L));
        // After reset the helper also returns 100 for model 311.
        assertEquals(100, ParamSettingServiceHelper.getInt(311L, "POlapLogPageSize"));

        // Changes the database behind the cache, so the check reports the mismatch until the cache
        // is invalidated.
        Database.execute("update t_epbs_param_set set fparams='999' where fid=331");
        host.run("select billlistap POlapLogPageSize");
        assertSaw(host.run("item toolbarap bar_check"), "tip: POlapLogPageSize数据库是[999]， 缓存是[100]。");
        GlobalCacheServiceHelper.getCommonCache().invalidateAll();
        assertSaw(host.run("item toolbarap bar_check"), "success: 参数检查成功。");

        List<String> export = host.run("item toolbarap bar_exportksql");
        assertSaw(export, "download: ");
        // The export produces exactly two download lines.
        assertTrue(export.stream().filter(l -> l.startsWith("download: ")).count() == 2, export::toString);

        host.run("select billlistap POlapLogPageSize");
        host.run("item toolbarap bar_delete");
        // System preset parameters are refused; PMine, not a system parameter, is listed once
        // bar_showbackgroudparam is clicked and can be deleted.
        List<String> refused = host.run("confirm yes");
        assertSaw(refused, "tip: 系统预置参数不允许删除。");
        assertTrue(QueryServiceHelper.exists("epbs_preset_param", new QFilter("number", "=", "POlapLogPageSize").toArray()));
        host.run("item toolbarap bar_showbackgroudparam");
        host.run("select billlistap PMine");
        host.run("item toolbarap bar_delete");
        assertSaw(host.run("confirm yes"), "success: 删除成功。");
        assertFalse(QueryServiceHelper.exists("epbs_preset_param", new QFilter("number", "=", "PMine").toArray()));
    }

    @Test
    void auditLogSwitchNeedsElasticsearch() throws Exception {
        host.run("data epbs_preset_param {\"id\": 334, \"number\": \"EPM002\", \"name\": \"日志服务\", \"type\": 4, \"formtype\": 0,"
                + " \"form\": \"{\\\"formPlugin\\\": \\\"kd.epm.epbs.formplugin.param.edit.ParamSetEPM002Plugin\\\"}\","
                + " \"defaultparams\": \"false\", \"issys\": true, \"isenable\": true, \"isshow\": true, \"appliedapp\": \" \", \"nodeids\": [322]}");
        int port;
        // Takes a free port and releases it, so the configured address has nothing listening; the
        // first save fails, then a server is started on that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("epbs.es.address", "http://127.0.0.1:" + port);
        ElasticsearchServer es = null;
        try {
            openList();
            host.run("link number 0");
            host.run("set opendatalog true");
            assertSaw(host.run("click btnok"), "tip: 日志服务（Elasticsearch）不可用");
            assertEquals(null, paramValue("EPM001", 311L));
            es = new ElasticsearchServer(port);
            es.start();
            assertSaw(host.run("click btnok"), "success: 修改成功。");
            assertTrue(JSON.parseObject(paramValue("EPM001", 311L)).getBooleanValue("opendatalog"));

            // With the server stopped again, switching EPM002 on fails and nothing is stored for
            // model 0.
            es.stop();
            host.run("tab tabap nonemodel");
            host.run("link number 1");
            host.run("set params true");
            assertSaw(host.run("click btnok"), "error: 日志服务连接异常，参数保存失败。");
            assertEquals(null, paramValue("EPM002", 0L));
        } finally {
            if (es != null) {
                es.stop();
            }
            System.clearProperty("epbs.es.address");
        }
    }

    @Test
    void aBudgetModelCannotSwitchTheAuditLogOn() throws Exception {
        // Model 313 belongs to app eb; node 323 is rewritten to app eb so the audit parameter is
        // listed for it. The refusal comes even though a server is running.
        host.run("data epbs_model {\"id\": 313, \"shownumber\": \"PM2\", \"name\": \"预算体系\", \"appnums\": \"eb\", \"srcappnum\": \"eb\"}");
        host.run("data epbs_model_admin {\"id\": 314, \"model\": 313, \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"1\"}");
        auditLogParam(" ");
        host.run("data epbs_paramsettree {\"id\": 323, \"number\": \"audit\", \"name\": \"审计\", \"parent\": 321, \"longnumber\": \"root!audit\", \"appnum\": \"eb\", \"dseq\": 2}");
        ElasticsearchServer es = new ElasticsearchServer(0);
        es.start();
        System.setProperty("epbs.es.address", "http://127.0.0.1:" + es.getPort());
        try {
            openList();
            host.run("set model 313");
            host.run("link number 0");
            host.run("set opendatalog true");
            assertSaw(host.run("click btnok"), "tip: 费用预算暂不支持开启审计日志");
            assertEquals(null, paramValue("EPM001", 313L));
        } finally {
            es.stop();
            System.clearProperty("epbs.es.address");
        }
    }

    @Test
    void designAndEditAParameterWithItsControl() {
        // Dev mode enables bar_new. The designed control comes back from its dialog into the new
        // parameter, and a number already in use is refused.
        System.setProperty("epbs.devmodel", "true");
        openList();
        host.run("tab tabap nonemodel");
        host.run("node treeviewap 322 321");
        assertSaw(host.run("item toolbarap bar_new"), "opened: ebps_param_set_dev");
        host.run("set number PNEW");
        host.run("set name 新参数");
        host.run("set type 1");
        host.run("set formtype 1");
        host.run("set controltype 1");
        assertSaw(host.run("click btn_addcontrol"), "opened: epbs_paramset_controlset");
        host.run("set controlname 数量");
        assertSaw(host.run("click btnok"), "closed: epbs_paramset_controlset returned (btn_addcontrol,{\"name\":{\"zh_CN\":\"数量\"}");
        host.run("set params 5");
        host.run("set number POlapLogPageSize");
        assertSaw(host.run("click btnok"), "tip: 参数编码POlapLogPageSize已存在。");
        host.run("set number PNEW");
        List<String> added = host.run("click btnok");
        assertSaw(added, "success: 保存成功。");
        assertSaw(host.run("show"), "number=PNEW, name=新参数, desc=, entryentity.params=5");

        host.run("select billlistap PNEW");
        assertSaw(host.run("item toolbarap bar_edit"), "opened: ebps_param_set_dev");
        host.run("set params 6");
        assertSaw(host.run("click btnok"), "success: 修改成功。");
        assertEquals(6, ParamSettingServiceHelper.getInt(0L, "PNEW"));
        host.run("link number 1");
        assertSaw(host.run("show"), "params = 6");
    }

    @Test
    void systemParametersAreDesignedInDevModeOnly() {
        openList();
        host.run("tab tabap nonemodel");
        host.run("select billlistap POlapLogPageSize");
        assertSaw(host.run("item toolbarap bar_edit"), "tip: 系统预置参数不可以编辑。");
    }

    @Test
    void theControlDialogChecksItsStylesAndTheTipsEditorItsContent() {
        // Opens the control dialog directly with a type-2 control; it shows the data-scope field
        // and hides minimum length.
        host.run("open epbs_paramset_controlset controlset={\"type\":2,\"number\":\"rate\",\"name\":{\"zh_CN\":\"比率\"}} fromsource=c1");
        List<String> shown = host.run("show");
        assertSaw(shown, "datascope visible");
        assertSaw(shown, "minlength hidden");
        // The data scope must be bracketed, precision 11 is refused while 20 is accepted, and the
        // control name is required.
        host.run("set datascope 0,100");
        assertSaw(host.run("click btnok"), "tip: 数值范围不满足格式要求。");
        host.run("set datascope [0,100]");
        host.run("set precision 11");
        assertSaw(host.run("click btnok"), "tip: 整体精度和小数精度不符合要求");
        host.run("set precision 20");
        host.run("set controlname");
        assertSaw(host.run("click btnok"), "tip: 控件名称不能为空。");
        host.run("set controlname 比率");

        assertSaw(host.run("click controltips"), "opened: epbs_paramset_helptext");
        // The help-text dialog requires content, and once link is on it needs at least one filled
        // link row.
        assertSaw(host.run("click btnok"), "tip: 有内容未按要求填写。");
        host.run("set content 用于计算");
        host.run("set link true");
        host.run("item advcontoolbarap btnadd");
        assertSaw(host.run("click btnok"), "tip: 链接配置数据不能为空");
        host.run("set entryentity.findex 0 1");
        host.run("set entryentity.fname 0 帮助");
        host.run("set entryentity.fcode 0 bos_user");
        assertSaw(host.run("click btnok"), "closed: epbs_paramset_helptext");
        assertSaw(host.run("show"), "controltips = {");

        List<String> returned = host.run("click btnok");
        assertSaw(returned, "closed: epbs_paramset_controlset returned (c1,");
        // The returned control JSON carries the precision and data scope under styles, plus the
        // help text.
        assertSaw(returned, "\"styles\":{\"precision\":20,\"dataScope\":\"[0,100]\"}");
        assertSaw(returned, "用于计算");
    }

    @Test
    void controlsNumberedWithCapitalsShowTheirValuesAgain() {
        // Controls numbered ownerId and startDay are set as lowercase field names on the form, and
        // their values must show again on reopening.
        host.run("data epbs_preset_param {\"id\": 337, \"number\": \"PCASE\", \"name\": \"大写控件\", \"type\": 6, \"formtype\": 1,"
                + " \"form\": \"{\\\"controls\\\": [{\\\"type\\\": 8, \\\"number\\\": \\\"ownerId\\\", \\\"styles\\\": {\\\"baseEntityId\\\": \\\"bos_user\\\"}},"
                + " {\\\"type\\\": 11, \\\"number\\\": \\\"startDay\\\"}]}\", \"defaultparams\": \"{}\","
                + " \"issys\": true, \"isenable\": true, \"isshow\": true, \"appliedapp\": \" \", \"nodeids\": [322]}");
        openList();
        host.run("tab tabap nonemodel");
        host.run("link number 1");
        host.run("set ownerid 2");
        host.run("set startday 2026-12-01");
        assertSaw(host.run("click btnok"), "success: 修改成功。");
        host.run("link number 1");
        List<String> again = host.run("show");
        assertSaw(again, "ownerid = 张三");
        assertSaw(again, "startday = 2026-12-01");
    }
}
