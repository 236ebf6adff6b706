/*
 * Drives the cash-flow list form through the host's text commands and checks both the replies and
 * the rows left in the database. The constructor seeds a currency, the cash-flow data model with
 * two non-preset columns, two cash-flow rows and a collection task with two parameters. One row is
 * in the current month and one is dated 190001. The first test checks the period filter, the shown
 * columns, the workbook export and a successful collection start. The second test changes the
 * chosen task's status between picking it and confirming, and expects the start to be refused with
 * no flow run written.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

class CashFlowJobsTest extends HostTestSupport {

    /**
     * Id of the collection task seeded in the constructor and looked up again in the
     * running-status query; the second test uses TASK + 1 so its draft task gets a separate row.
     */
    private static final long TASK = 1800000000000000500L;
    /**
     * Built from the server clock as yyyyMM, for example "202403" in March 2024, so row 511
     * matches the list's default period filter and row 512 (period 190001) does not; the list is
     * expected to show one row.
     */
    private final String period = new SimpleDateFormat("yyyyMM").format(TimeServiceHelper.now());

    CashFlowJobsTest() {
        // This model id ties everything together: it is the datamodel of both preset rows, the
        // datamodetar of the task, and the tartype expected on the collection dialog.
        long cashflow = DataModelPresetEnum.T_EPM_CASHFLOW.getId();
        host.run("data bd_currency {\"id\": 7, \"number\": \"CNY\", \"name\": \"人民币\"}");
        host.run("data epdm_dm {\"id\": " + cashflow + ", \"number\": \"T_EPM_CASHFLOW\", \"name\": \"现金流\"}");
        host.run("data bos_assistantdata_detail {\"id\": 8, \"number\": \"CF01\", \"name\": \"销售商品收到的现金\"}");
        // The two preset rows map fdim2 and fcount2; the list assertions expect them to surface as
        // a "dim2" filter and as the dim2 and count2 columns.
        host.run("data epdm_dm_preset {\"id\": 501, \"datamodel\": " + cashflow + ", \"type\": \"Title\", \"field\": \"fdim2\", \"label\": \"2\", \"content\": \"项目\", \"ispreset\": false}");
        host.run("data epdm_dm_preset {\"id\": 502, \"datamodel\": " + cashflow + ", \"type\": \"Line\", \"field\": \"fcount2\", \"label\": \"3\", \"content\": \"本期发生\", \"ispreset\": false}");
        // count2 is stored as 0 here. The list row shows count2 empty, but the exported sheet is
        // expected to hold the text "0".
        host.run("data epdm_cashflow {\"id\": 511, \"org\": \"A01\", \"period\": \"" + period + "\", \"cashflowitem\": \"CF01\", \"currency\": 7, \"count1\": 1200.50, \"count2\": 0}");
        host.run("data epdm_cashflow {\"id\": 512, \"org\": \"A01\", \"period\": \"190001\", \"cashflowitem\": \"CF01\", \"currency\": 7, \"count1\": 5}");
        host.run("data bos_formmeta {\"id\": \"fm1\", \"number\": \"epdm_collectionparam\"}");
        // Status C and the two parameter definitions let the task be picked and started; its
        // number CF_TASK must match the flow row seeded in the first test.
        host.run("data epdm_etl_task {\"id\": " + TASK + ", \"number\": \"CF_TASK\", \"name\": \"现金流采集\", \"status\": \"C\", \"datamodetar\": " + cashflow + ", "
                + "\"params\": [{\"param_number\": \"p_period\", \"param_name\": \"期间\"}, {\"param_number\": \"p_org\", \"param_name\": \"组织\"}]}");
    }

    @Test
    void cashFlowListShowsPresetColumnsFiltersExportsAndStartsCollection() throws Exception {
        // An enabled ManualTable flow with the task's number is seeded only here, in the test
        // where the start is expected to succeed.
        host.run("data iscx_flow {\"number\": \"CF_TASK\", \"type\": \"ManualTable\", \"enable\": true}");
        listBehindLicence("epdm_cashflow");
        List<String> shown = host.run("show");
        assertSaw(shown, "filter period [" + period + "]");
        assertSaw(shown, "filter dim2 []");
        assertSaw(shown, "(1 rows");
        assertSaw(shown, "cashflowitemname=销售商品收到的现金, currency=人民币, count1=1200.5, dim2=, count2=}");

        // Export first asks for confirmation and quotes the row count, which is 1 because of the
        // period filter.
        assertSaw(host.run("item toolbarap btn_export"), "confirm: 将导出1条数据，是否继续？");
        // The reply line "url: file:..." carries the workbook location, and substring(5) drops the
        // "url: " prefix.
        String url = host.run("confirm yes").stream().filter(l -> l.startsWith("url: ")).findFirst().orElseThrow().substring(5);
        try (XSSFWorkbook book = new XSSFWorkbook(Paths.get(URI.create(url)).toFile())) {
            Row header = book.getSheetAt(0).getRow(0);
            // The column is found by its header text rather than a fixed index; orElseThrow fails
            // the test if no header reads "count2".
            int count2 = IntStream.range(0, header.getLastCellNum()).filter(i -> "count2".equals(header.getCell(i).getStringCellValue())).findFirst().orElseThrow();
            assertEquals("0", book.getSheetAt(0).getRow(1).getCell(count2).getStringCellValue());
        }

        assertSaw(host.run("item toolbarap btn_collection"), "opened: epdm_vouchercollection {tartype=" + DataModelPresetEnum.T_EPM_CASHFLOW.getId() + "}");
        host.run("set collectiontask CF_TASK");
        // Values are set by the task's param_number keys, and the run row is expected to store
        // them as a JSON object in that same order.
        host.run("set p_period 202401");
        host.run("set p_org A01");
        assertSaw(host.run("click btnok"), "success: 编码：CF_TASK，采集任务启动成功。");
        assertEquals("{\"p_period\":\"202401\",\"p_org\":\"A01\"}",
                QueryServiceHelper.queryOne("iscx_flow_run", "params", new QFilter("flow", "=", "CF_TASK").toArray()).getString("params"));
        // Starting the task also writes a running-status row for it, with status D.
        assertEquals("D", QueryServiceHelper.queryOne("epdm_etl_running_status", "status", new QFilter("task", "=", TASK).toArray()).getString("status"));
        assertFalse(QueryServiceHelper.query("bos_log_operation", "id", new QFilter("opname", "=", "现金流余额采集").toArray()).isEmpty());
    }

    @Test
    void collectionOfATaskNotDeployedIsRefused() {
        // The JSON is left unclosed so the same row can be written twice with different statuses:
        // C for the pick, then B before confirming.
        String task = "data epdm_etl_task {\"id\": " + (TASK + 1) + ", \"number\": \"CF_DRAFT\", \"datamodetar\": " + DataModelPresetEnum.T_EPM_CASHFLOW.getId();
        host.run(task + ", \"status\": \"C\"}");
        listBehindLicence("epdm_cashflow");
        host.run("item toolbarap btn_collection");
        host.run("set collectiontask CF_DRAFT");
        // the task chosen is changed meanwhile (saved again in its wizard, it waits to be deployed anew)
        host.run(task + ", \"status\": \"B\"}");
        // The status B written after the pick must be what the OK click sees, so it refuses with
        // "task not deployed" and writes no flow run.
        assertSaw(host.run("click btnok"), "error: 编码：CF_DRAFT，采集任务启动失败。任务未部署。");
        assertFalse(QueryServiceHelper.exists("iscx_flow_run", new QFilter("flow", "=", "CF_DRAFT").toArray()));
    }
}
