package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;

class LogJobsTest extends HostTestSupport {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** Function-permission log rows whose ids were made {@code daysAgo} days ago, one a millisecond (ids carry their time). */
    private void permLogs(int count, long daysAgo) {
        host.run("data epbs_functionpermlog {\"id\": 1}");
        long from = System.currentTimeMillis() - daysAgo * DAY;
        Database.execute("INSERT INTO t_epbs_functionpermlog (fid, foperation) SELECT (? + X) * 1000, 'log' FROM SYSTEM_RANGE(1, ?)", from, count);
        Database.execute("DELETE FROM t_epbs_functionpermlog WHERE fid = 1");
    }

    private int permLogCount() {
        return QueryServiceHelper.query("epbs_functionpermlog", "id", null).size();
    }

    private void cleanTask(int expectedRows) {
        assertSaw(host.run("task kd.epm.epbs.task.log.PermLogAutoCleanTask"), "task done");
        assertEquals(expectedRows, permLogCount());
        Database.execute("DELETE FROM t_epbs_functionpermlog");
    }

    @Test
    void cleanUpTaskKeepsTheNewestLogsAndDeletesOlderOnesPastTwoMonths() {
        permLogs(6, 100);
        permLogs(200_000, 70);
        cleanTask(200_000);
    }

    @Test
    void cleanUpTaskDeletesOnlyRowsPastTheNewestThatAreOlderThanTwoMonths() {
        permLogs(200_001, 70);
        cleanTask(200_000);
        permLogs(200_005, 50);
        cleanTask(200_005);
        permLogs(199_999, 100);
        cleanTask(199_999);
    }
}
