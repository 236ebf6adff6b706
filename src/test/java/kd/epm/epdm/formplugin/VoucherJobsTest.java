package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.formplugin.HostTestSupport;

class VoucherJobsTest extends HostTestSupport {

    private static final long CASHFLOW = 1800000000000001003L;

    VoucherJobsTest() {
        host.run("data bos_formmeta {\"id\": \"fm1\", \"number\": \"epdm_collectionparam\"}");
        host.run("data iscx_catalog {\"id\": 11, \"number\": \"EPM_BUSINESS\", \"name\": \"EPM业务\", \"parent\": 10, \"long_number\": \"EPM.EPM_BUSINESS\", \"type\": \"Module\"}");
        host.run("data epdm_dm {\"id\": " + CASHFLOW + ", \"number\": \"T_EPM_CASHFLOW\", \"name\": \"现金流\", \"type\": \"DataTable\", \"catalog\": 11}");
        host.run("data epdm_etl_task {\"id\": 900, \"number\": \"V_TASK\", \"name\": \"凭证采集\", \"status\": \"C\", \"datamodetar\": " + CASHFLOW + ", "
                + "\"params\": [{\"param_number\": \"p_period\", \"param_name\": \"期间\"}, {\"param_number\": \"p_org\", \"param_name\": \"组织\"}]}");
        host.run("data epdm_etl_task {\"id\": 901, \"number\": \"V_DRAFT\", \"status\": \"A\", \"datamodetar\": " + CASHFLOW + "}");
        host.run("data epdm_etl_task {\"id\": 902, \"number\": \"OTHER\", \"status\": \"C\"}");
    }

    @Test
    void collectionDialogShowsTheTaskParametersChecksThemAndReturnsThem() {
        host.run("open epdm_vouchercollection tartype=" + CASHFLOW);
        assertSaw(host.run("set collectiontask 900"), "opened: epdm_collectionparam {p_org=组织, p_period=期间}");
        host.run("set p_period 202401");
        assertSaw(host.run("click btnok"), "error: 组织不能为空。");
        host.run("set p_org A01");
        assertSaw(host.run("click btnok"), "closed: epdm_vouchercollection returned {p_org=A01, p_period=202401, id=900}");
    }

    @Test
    void collectionDialogOffersOnlyDeployedTasksOfTheTargetModelAndNeedsATask() {
        host.run("open epdm_vouchercollection tartype=" + CASHFLOW);
        host.run("f7 collectiontask");
        List<String> rows = host.run("show");
        assertSaw(rows, "(1 rows");
        assertSaw(rows, "number=V_TASK");
        host.run("op close");
        assertSaw(host.run("click btnok"), "error: 请选择采集任务。");
        assertEquals("epdm_vouchercollection", host.current().getEntityId());
    }
}
