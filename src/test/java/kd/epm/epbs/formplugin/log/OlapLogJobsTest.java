/*
 * Exercises the OLAP log pages through the host harness and checks what they print. One OLAP
 * server is started for the whole class, holding one cube and two write transactions. Before each
 * test, records are loaded for the data source pointing at that server, the model, two operation
 * types and one trace-operation entry. Each test opens a log page under a parent page with a
 * chosen plugin class and custom parameters. It then drives toolbar items, field sets and links
 * through host commands and asserts on the returned lines. Audit tests reload their own audit rows
 * and switch auditing on or off through a preset parameter.
 */
package kd.epm.epbs.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.Database;
import kd.bos.standin.OlapServer;
import kd.bos.standin.Query;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.formplugin.log.olap.OlapLogNewPlugin;
import kd.epm.epbs.formplugin.HostTestSupport;

class OlapLogJobsTest extends HostTestSupport {

    /**
     * Shared by every test: started once in startOlap and stopped in stopOlap. Its port is read
     * back with getPort rather than fixed, so the data-source URL in model() always follows it.
     */
    private static OlapServer olap;

    /** The OLAP server with cube 7501SALES of model 7501: two write transactions, T1 (trace 48879) and T2 (trace 48880). */
    @BeforeAll
    static void startOlap() throws IOException {
        // These credentials are the same pair the data-source record in model() sends, so requests
        // from the pages are accepted.
        olap = new OlapServer(Map.of("olap", "secret")).start(0);
        for (String command : new String[]{
                "{\"command\": \"saveCube\", \"cube\": \"7501SALES\", \"dimensions\": {\"Entity\": [\"E1\", \"E2\"], \"Account\": [\"A1\"]}}",
                "{\"command\": \"write\", \"cube\": \"7501SALES\", \"cells\": [{\"members\": {\"Entity\": \"E1\", \"Account\": \"A1\"}, \"value\": 100}], \"traceId\": 48879, \"time\": \"2026-12-09 10:00:00\"}",
                "{\"command\": \"write\", \"cube\": \"7501SALES\", \"cells\": [{\"members\": {\"Entity\": \"E2\", \"Account\": \"A1\"}, \"value\": 7}], \"traceId\": 48880, \"time\": \"2026-12-10 09:00:00\"}"}) {
            // Commands run in array order, so the cube exists before either write targets it.
            olap.execute(JSON.parseObject(command));
        }
    }

    @AfterAll
    static void stopOlap() {
        olap.stop();
    }

    @BeforeEach
    void model() {
        // Runs before every test, so each test finds the data source, model, operation types and
        // trace record whatever earlier tests changed. The URL is built from the server's actual
        // port.
        host.run("data epbs_datasource {\"id\": 7801, \"number\": \"DS7801\", \"dataconnect\": \"http://127.0.0.1:" + olap.getPort()
                + "/bos-olap-webserver/services/httpolap\", \"username\": \"olap\", \"password\": \"secret\"}");
        host.run("data epbs_model {\"id\": 7501, \"shownumber\": \"RPT75\", \"name\": \"报表体系\", \"srcappnum\": \"rpt\", \"datasource\": 7801}");
        host.run("data epbs_commontype {\"id\": 61, \"number\": \"save\", \"name\": \"保存报表\", \"category\": \"olapoptype\", \"appnum\": \"rpt\"}");
        host.run("data epbs_commontype {\"id\": 62, \"number\": \"calc\", \"name\": \"运算\", \"category\": \"olapoptype\", \"appnum\": \"rpt\"}");
        // Trace id "beef" is what the trace link and the detail page look up in later tests. Its
        // opdesc and opname are the texts they assert.
        host.run("data epbs_traceoplog {\"traceid\": \"beef\", \"user\": 1, \"optype\": \"save\", \"optarget\": \"报表\", \"optargetnum\": \"R01\","
                + " \"opname\": \"保存报表\", \"opdesc\": \"保存报表R01\", \"detail\": \"E1/A1=100\"}");
    }

    /** The log page of model 7501 as the main page embeds it, behind the licence check, with the given custom parameters. */
    private void logPage(String mainPage, Class<?> plugin, Object... params) {
        // Builds the embedded log page. Its parent form id decides which main page hosts it, and
        // the plugin class is added as a custom plugin.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_olap_log_inh");
        parameter.setParentFormId(mainPage);
        parameter.addCustPlugin(plugin.getName());
        parameter.setCustomParam("KEY_MODEL_ID", 7501L);
        // Extra parameters come as key/value pairs: even index is the key, odd index the value. An
        // odd-length array fails at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        host.createView(parameter, null);
    }

    private void param(String number, int type, String value) {
        // The row id is 7600 plus the type, so writing the same type again targets the same id.
        // The value goes in twice, as the default and as model 7501's entry. Its quotes are
        // escaped because it sits inside a JSON string.
        host.run("data epbs_preset_param {\"id\": " + (7600 + type) + ", \"number\": \"" + number + "\", \"type\": " + type + ", \"isolate\": true, \"isenable\": true,"
                + " \"defaultparams\": \"" + value.replace("\"", "\\\"") + "\", \"entryentity\": [{\"model\": 7501, \"params\": \"" + value.replace("\"", "\\\"") + "\"}]}");
        // Drops the setting held for this number, so the next read sees the value just written
        // instead of an earlier one.
        ParamSettingService.invalidate(number);
    }

    private void audits() {
        // The table is created if needed and emptied, so each audit test starts with exactly the
        // three rows below. These are EV0 on an earlier day, and EV1 and EV2 on the later day.
        Database.ensureTable(Query.type("epbs_olapauditlog"));
        Database.execute("DELETE FROM t_epbs_olapauditlog");
        String[][] audits = {{"EV0", "1", "save", "2026-12-01 09:00:00"}, {"EV1", "1", "save", "2026-12-10 08:00:00"},
                {"EV2", "2", "calc", "2026-12-10 09:00:00"}};
        for (String[] a : audits) {
            host.run("data epbs_olapauditlog {\"modelid\": 7501, \"eventid\": \"" + a[0] + "\", \"user\": " + a[1] + ", \"ip\": \"10.0.0.1\","
                    + " \"operatetype\": \"" + a[2] + "\", \"operatetime\": \"" + a[3] + "\", \"newvalue\": \"1\"}");
        }
    }

    private static long rows(List<String> shown) {
        // One printed line per grid row carries "entryentity[", so counting those lines counts
        // rows.
        return shown.stream().filter(l -> l.contains("entryentity[")).count();
    }

    @Test
    void auditLogIsRefusedWithoutAuditAndListsTheRecordsOfTheRangeUsersAndOperations() throws IOException {
        audits();
        // With auditing switched off, showing the log is refused with a tip before any query.
        param("EPM001", 6, "{\"opendatalog\": false}");
        logPage("epbs_olap_log", OlapLogNewPlugin.class);
        assertSaw(host.run("item toolbarap baritemshowlog"), "tip: 未开启审计日志。");
        param("EPM001", 6, "{\"opendatalog\": true}");
        // Starting the range on the later day drops EV0. That leaves EV1 and EV2, hence 2 rows and
        // the total tip of 2.
        host.run("set startdatetime 2026-12-10 00:00:00");
        assertSaw(host.run("item toolbarap baritemshowlog"), "success: 查询成功。");
        List<String> shown = host.run("show");
        assertEquals(2, rows(shown));
        assertSaw(shown, "eventid=EV2 opuser=张三");
        assertSaw(shown, "listtips {text=共2条}");
        String download = host.run("item toolbarap exportentry").stream().filter(l -> l.startsWith("download: ")).findFirst().orElseThrow();
        // "download: " is 10 characters, so substring(10) is the file URL the export wrote.
        try (InputStream in = URI.create(download.substring(10)).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("审计日志", book.getSheetAt(0).getSheetName());
            // getLastRowNum is zero-based, so 2 means three rows: the header plus the two listed
            // records.
            assertEquals(2, book.getSheetAt(0).getLastRowNum());
        }
        // Only EV2 was made by user 2, so filtering on that user leaves one row.
        host.run("set users 2");
        host.run("item toolbarap baritemshowlog");
        assertEquals(1, rows(host.run("show")));
        host.run("set users");
        // Type 61 is the save type. Within the date range only EV1 is a save, since EV0 falls
        // before the range.
        host.run("set transactiontype 61");
        host.run("item toolbarap baritemshowlog");
        shown = host.run("show");
        assertSaw(shown, "eventid=EV1 opuser=管理员 ipfield=10.0.0.1 transaction=保存报表");
        assertEquals(1, rows(shown));
        assertSaw(host.run("item toolbarap baritemreset"), "success: 重置成功。");
        shown = host.run("show");
        assertEquals(0, rows(shown));
        // Reset empties the grid and the transaction-type filter as well as reporting success.
        assertSaw(shown, "transactiontype = []");
    }

    @Test
    void auditLogRefreshNeedsTheConditionsOfTheLastQuery() {
        audits();
        param("EPM001", 6, "{\"opendatalog\": true}");
        logPage("epbs_olap_log", OlapLogNewPlugin.class);
        host.run("item toolbarap baritemshowlog");
        host.run("set users 2");
        // Refresh reruns only the last query's conditions. Changing the user filter without
        // showing the log again makes it refuse with a tip.
        assertSaw(host.run("item toolbarap baritemrefresh"), "tip: 检测到查询条件已发生变化，请点击显示日志按钮显示数据。");
        host.run("set users");
        // Clearing the user filter restores the last query's conditions, so refresh succeeds.
        assertSaw(host.run("item toolbarap baritemrefresh"), "success: 查询成功。");
    }

    @Test
    void dataChangeLogListsTheTraceOfEachMemberCombinationAndItsLinksOpenTheDetail() {
        param("POlapLogMaxQueryCount", 1, "100");
        // The members E1/A1 match only T1's cell, so one row, with amount 100. The start time lies
        // before both writes.
        logPage("epbs_olap_log_trace", SalesCubeLogPlugin.class, "start_time", "2026-12-01 00:00:00",
                "custom_member", Map.of("Entity", "E1", "Account", "A1"));
        // The query runs as the page opens, so the first show already reports success.
        assertSaw(host.run("show"), "success: 查询成功。");
        List<String> shown = host.run("show");
        assertSaw(shown, "entryentity[0]: opuser=管理员 transaction=保存报表 optargetinfo=报表:R01 optime=2026-12-09 10:00:00 amount=100");
        assertSaw(shown, "entity=E1 account=A1 traceid=beef transactionid=T1");
        assertEquals(1, rows(shown));
        assertSaw(shown, "listtips {text=共1条}");
        // The trace-id link opens the detail page for the trace record. The transaction-id link
        // below opens the OLAP command instead.
        assertSaw(host.run("link traceid 0"), "opened: epbs_olap_log_msg");
        assertSaw(host.run("show"), "操作名称：保存报表");
        host.run("close");
        host.run("link transactionid 0");
        assertSaw(host.run("show"), "\"command\":\"write\"");
    }

    @Test
    void dataChangeLogNeedsEveryDimensionAndStopsAtAnOlapError() {
        param("POlapLogMaxQueryCount", 1, "100");
        // The plugin lists two dimensions, Entity and Account, but only Entity is given, so the
        // page asks for every dimension.
        logPage("epbs_olap_log_trace", SalesCubeLogPlugin.class, "custom_member", Map.of("Entity", "E1"));
        assertSaw(host.run("show"), "tip: 请选择完整维度。");
        logPage("epbs_olap_log_trace", OlapLogNewPlugin.class);
        List<String> shown = host.run("item toolbarap baritemshowlog");
        // Opened with OlapLogNewPlugin, the query fails and the error text shows the cube as null.
        // The next check makes sure no success line is printed after the error.
        assertSaw(shown, "error: 查询多维库事务跟踪失败：立方体不存在：null");
        assertFalse(shown.stream().anyMatch(l -> l.contains("查询成功")));
    }

    @Test
    void logDetailShowsTheOlapCommandOfATransactionOrTheOperationOfATrace() {
        // T2 is the write to member E2, so its command shows that member.
        host.run("open epbs_olap_log_msg cubeNumber=7501SALES transactionid=T2");
        List<String> command = host.run("show");
        assertSaw(command, "\"command\":\"write\"");
        assertSaw(command, "\"Entity\":\"E2\"");
        host.run("close");
        host.run("open epbs_olap_log_msg cubeNumber=7501SALES traceid=beef");
        List<String> operation = host.run("show");
        assertSaw(operation, "操作名称：保存报表");
        assertSaw(operation, "操作描述：保存报表R01");
        host.run("close");
        // The open prints more than one line; subList(1, 2) keeps only the second, which must be
        // the missing-transaction error for T9.
        assertEquals(List.of("error: 事务不存在：T9"), host.run("open epbs_olap_log_msg cubeNumber=7501SALES transactionid=T9").subList(1, 2));
    }
}
