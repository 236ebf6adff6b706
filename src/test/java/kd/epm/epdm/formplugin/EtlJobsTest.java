package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.formplugin.HostTestSupport;

class EtlJobsTest extends HostTestSupport {

    @Test
    void cronEditorSplitsTheExpressionShowsTheNextRunsAndRefusesABadOne() {
        host.run("open epdm_etl_cron cron_expr=\"0 30 2 * * ?\" start_time=\"2030-01-01 00:00:00\" end_time=\"2030-01-03 12:00:00\"");
        assertEquals("2", host.current().getModel().getValue("hour"));
        host.run("set hour 3");
        List<String> shown = host.run("show");
        assertSaw(shown, "第1次：2030-01-01 03:30:00");
        assertSaw(shown, "第4次执行时间是2030-01-04 03:30:00,大于结束时间2030-01-03 12:00:00，当前任务将在执行3次后停止。");
        host.run("op btnok");
        assertEquals("0 30 3 * * ?", host.current().getFormShowParameter().getCustomParam("cron_expr"));
        host.run("set week X");
        assertSaw(host.run("op btnok"), "error: 表格内填写内容解析的cron表达式非法，无法返回cron表达式。");
    }
}
