/*
 * Tests the function-permission log list, its scheduled clean-up task and the operation-log shell,
 * all driven through the form host's text commands. Each test starts from an emptied
 * permission-log table. The list tests seed two models and five logs, open the list for one model,
 * then filter, select and export, and read the downloaded workbook. The clean-up tests bulk-insert
 * timed rows, run the task and count what is left.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.Query;
import kd.epm.epbs.common.util.AppUtils;

class LogJobsTest extends HostTestSupport {

    /**
     * One day is 86,400,000 milliseconds.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @BeforeEach
    void noPermLogs() {
        // The table is ensured before the DELETE so that the statement has a table to act on, and
        // clearing it keeps rows from earlier tests out of the counts below.
        Database.ensureTable(Query.type("epbs_functionpermlog"));
        Database.execute("DELETE FROM t_epbs_functionpermlog");
    }

    /** Opens a form of the epbs app after preOpenForm (behind the licence check), with custom parameters. */
    private void formBehindLicence(String formId, String... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Params are read as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam(params[i], params[i + 1]);
        }
        host.createView(parameter, null);
    }

    /** Models 501 (reports) and 502 (base services); permission logs of both, of a role, and of another app. */
    private void functionPermLogs() {
        host.run("data epbs_model {\"id\": 501, \"shownumber\": \"RPT01\", \"name\": \"报表体系\", \"srcappnum\": \"rpt\"}");
        host.run("data epbs_model {\"id\": 502, \"shownumber\": \"EPBS01\", \"name\": \"基础体系\", \"srcappnum\": \"epbs\"}");
        // Each row holds a log id, a model id, a user name and an app number; the list test for
        // model 501 expects three rows and none from the app bcm.
        String[][] logs = {{"9001", "501", "张三", "epbs"}, {"9002", "501", "李四", "epbs"}, {"9003", "17299999999", "角色1", "epbs"},
                {"9004", "502", "王五", "epbs"}, {"9005", "501", "赵六", "bcm"}};
        for (String[] log : logs) {
            host.run("data epbs_functionpermlog {\"id\": " + log[0] + ", \"modelid\": " + log[1] + ", \"username\": \"" + log[2]
                    + "\", \"operation\": \"分配角色\", \"appnumber\": \"" + log[3] + "\", \"modifytime\": \"2026-12-0" + log[0].charAt(3) + " 10:00:00\"}");
        }
    }

    /** The rows of the sheet in the file the user downloaded, below its header. */
    private static int downloadedRows(List<String> lines) throws Exception {
        // Takes the first output line starting with "download: " and drops that 10-character
        // prefix to leave the URL; orElseThrow fails the test if nothing was offered for download.
        String url = lines.stream().filter(l -> l.startsWith("download: ")).findFirst().orElseThrow().substring(10);
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // getLastRowNum is zero-based, so with the header in row 0 it equals the number of
            // data rows: a header plus one row gives 1.
            return book.getSheetAt(0).getLastRowNum();
        }
    }

    @Test
    void functionPermissionLogListFiltersExportsAndOpensTheOldLog() throws Exception {
        functionPermLogs();
        formBehindLicence("epbs_functionpermlog_list", "KEY_MODEL_ID", "501");
        List<String> shown = host.run("show");
        assertSaw(shown, "billlistap: 3 rows");
        assertSaw(shown, "username=角色1");
        // After the user-name filter only one of model 501's three rows remains.
        host.run("search filtercontainerap username=李四");
        assertSaw(host.run("show"), "billlistap: 1 rows");
        host.run("select billlistap #0");
        // Only the selected row is written to the workbook.
        assertEquals(1, downloadedRows(host.run("item toolbarap btn_export")));
        // A successful export also writes exactly one operation-log row with this description.
        assertEquals(1, QueryServiceHelper.query("bos_log_operation", "id", new QFilter("opdescription", "=", "体系功能权限日志导出成功。").toArray()).size());
        assertSaw(host.run("item toolbarap btn_queryold"), "opened: bcm_functionperm_log {model=501}");
    }

    @Test
    void functionPermissionLogSearchReplacesTheLastConditionsAndExportsAllRowsOfTheModelUnselected() throws Exception {
        functionPermLogs();
        formBehindLicence("epbs_functionpermlog_list", "KEY_MODEL_ID", "501");
        host.run("search filtercontainerap username=张三");
        // The second search replaces the first instead of adding to it, so only the second user's
        // row stays shown.
        host.run("search filtercontainerap username=李四");
        assertSaw(host.run("show"), "username=李四");
        host.run("item toolbarap btn_refresh");
        // With nothing selected, the export takes all three rows of model 501, not only the
        // filtered one.
        assertEquals(3, downloadedRows(host.run("item toolbarap btn_export")));
    }

    @Test
    void functionPermissionLogShowsTheOldLogAndUnionColumnForReportModelsOnly() {
        functionPermLogs();
        formBehindLicence("epbs_functionpermlog_list", "KEY_MODEL_ID", "502");
        List<String> shown = host.run("show");
        // For model 502 the old-log button is hidden and no row shows an isunionperm column.
        assertSaw(shown, "btn_queryold hidden");
        assertFalse(shown.stream().anyMatch(l -> l.contains("isunionperm=")));
        // Switching the model field to 501 reveals the button in the open list; the union column
        // only appears once the list is opened again for 501.
        host.run("set model 501");
        assertSaw(host.run("show"), "btn_queryold visible");
        formBehindLicence("epbs_functionpermlog_list", "KEY_MODEL_ID", "501");
        assertSaw(host.run("show"), "isunionperm=");
    }

    /** Function-permission log rows whose ids were made {@code daysAgo} days ago, one a millisecond (ids carry their time). */
    private void permLogs(int count, long daysAgo) {
        // Each id is (from + X) * 1000 for X from 1 to count, so an id divided by 1000 gives a
        // millisecond time starting just after `from`, one millisecond per row; SYSTEM_RANGE is
        // H2's row generator.
        long from = System.currentTimeMillis() - daysAgo * DAY;
        Database.execute("INSERT INTO t_epbs_functionpermlog (fid, foperation) SELECT (? + X) * 1000, 'log' FROM SYSTEM_RANGE(1, ?)", from, count);
    }

    private int permLogCount() {
        return QueryServiceHelper.query("epbs_functionpermlog", "id", null).size();
    }

    private void cleanTask(int expectedRows) {
        // Runs the clean-up task, checks the remaining row count, then empties the table so that
        // the next call in the same test starts from zero.
        assertSaw(host.run("task kd.epm.epbs.task.log.PermLogAutoCleanTask"), "task done");
        assertEquals(expectedRows, permLogCount());
        Database.execute("DELETE FROM t_epbs_functionpermlog");
    }

    @Test
    void cleanUpTaskKeepsTheNewestLogsAndDeletesOlderOnesPastTwoMonths() {
        // There are 200,006 rows in all, and the six oldest are past two months, so they are
        // deleted and 200,000 remain.
        permLogs(6, 100);
        permLogs(200_000, 70);
        cleanTask(200_000);
    }

    @Test
    void cleanUpTaskDeletesOnlyRowsPastTheNewestThatAreOlderThanTwoMonths() {
        // Case by case: 200,001 rows at 70 days lose the oldest one; 200,005 rows at 50 days are
        // all within two months and stay; 199,999 rows at 100 days are fewer than 200,000 and
        // stay.
        permLogs(200_001, 70);
        cleanTask(200_000);
        permLogs(200_005, 50);
        cleanTask(200_005);
        permLogs(199_999, 100);
        cleanTask(199_999);
    }

    @Test
    void operationLogShellOpensTheOldOrTheNewListOfTheSuitesAppsAndTheHistoryButtonTheOldOne() {
        host.run("data epbs_apptype {\"number\": \"bcm\", \"name\": \"合并报表\"}");
        // The cache is cleared after the app type is seeded, so the shell does not read app types
        // from an earlier cached lookup.
        AppUtils.removeCache();
        for (String app : new String[]{"bcm", "gl"}) {
            host.run("data bos_devportal_bizapp {\"id\": \"" + app + "\", \"number\": \"" + app + "\"}");
            host.run("data bos_log_operation {\"bizappid\": \"" + app + "\", \"opdescription\": \"" + app + "的操作\"}");
        }
        // Without form metadata for bos_log_operation_web, the shell opens the old list, and only
        // operations of the seeded app type bcm appear, never those of gl.
        List<String> old = host.run("open epbs_log_operation");
        assertSaw(old, "opened: list epbs_log_operation_old");
        List<String> rows = host.run("show");
        assertSaw(rows, "bcm的操作");
        assertFalse(rows.stream().anyMatch(l -> l.contains("gl的操作")));
        host.run("close");

        // Adding this form's metadata makes the same shell open the web list instead.
        host.run("data bos_formmeta {\"id\": \"bos_log_operation_web\", \"number\": \"bos_log_operation_web\"}");
        assertSaw(host.run("open epbs_log_operation"), "opened: list epbs_log_operation_web");
        rows = host.run("show");
        assertSaw(rows, "bcm的操作");
        assertFalse(rows.stream().anyMatch(l -> l.contains("gl的操作")));
        assertSaw(host.run("item toolbarap history_operation_log"), "opened: list epbs_log_operation_old");
        // Removes the form metadata so that later tests see the shell open the old list again.
        Database.execute("DELETE FROM t_meta_formdesign");
    }
}
