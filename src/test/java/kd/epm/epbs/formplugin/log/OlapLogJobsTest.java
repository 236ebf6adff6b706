package kd.epm.epbs.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.OlapServer;
import kd.epm.epbs.formplugin.HostTestSupport;

class OlapLogJobsTest extends HostTestSupport {

    private static OlapServer olap;

    /** The OLAP server with cube 7501SALES of model 7501: two write transactions, T1 (trace 48879) and T2 (trace 48880). */
    @BeforeAll
    static void startOlap() throws IOException {
        olap = new OlapServer(Map.of("olap", "secret")).start(0);
        for (String command : new String[]{
                "{\"command\": \"saveCube\", \"cube\": \"7501SALES\", \"dimensions\": {\"Entity\": [\"E1\", \"E2\"], \"Account\": [\"A1\"]}}",
                "{\"command\": \"write\", \"cube\": \"7501SALES\", \"cells\": [{\"members\": {\"Entity\": \"E1\", \"Account\": \"A1\"}, \"value\": 100}], \"traceId\": 48879, \"time\": \"2026-12-09 10:00:00\"}",
                "{\"command\": \"write\", \"cube\": \"7501SALES\", \"cells\": [{\"members\": {\"Entity\": \"E2\", \"Account\": \"A1\"}, \"value\": 7}], \"traceId\": 48880, \"time\": \"2026-12-10 09:00:00\"}"}) {
            olap.execute(JSON.parseObject(command));
        }
    }

    @AfterAll
    static void stopOlap() {
        olap.stop();
    }

    @BeforeEach
    void model() {
        host.run("data epbs_datasource {\"id\": 7801, \"number\": \"DS7801\", \"dataconnect\": \"http://127.0.0.1:" + olap.getPort()
                + "/bos-olap-webserver/services/httpolap\", \"username\": \"olap\", \"password\": \"secret\"}");
        host.run("data epbs_model {\"id\": 7501, \"shownumber\": \"RPT75\", \"name\": \"报表体系\", \"srcappnum\": \"rpt\", \"datasource\": 7801}");
        host.run("data epbs_traceoplog {\"traceid\": \"beef\", \"user\": 1, \"optype\": \"save\", \"optarget\": \"报表\", \"optargetnum\": \"R01\","
                + " \"opname\": \"保存报表\", \"opdesc\": \"保存报表R01\", \"detail\": \"E1/A1=100\"}");
    }

    @Test
    void logDetailShowsTheOlapCommandOfATransactionOrTheOperationOfATrace() {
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
        assertEquals(List.of("error: 事务不存在：T9"), host.run("open epbs_olap_log_msg cubeNumber=7501SALES transactionid=T9").subList(1, 2));
    }
}
