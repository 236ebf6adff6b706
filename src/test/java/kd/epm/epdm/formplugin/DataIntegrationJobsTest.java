/*
 * Checks that opening the upgrade main page shows the upgrade notice every time until it is
 * acknowledged with the "don't remind again" box ticked. After that the notice no longer opens,
 * and a per-user row for app epdm records version v1.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class DataIntegrationJobsTest extends HostTestSupport {

    @Test
    void upgradeNoticeShowsUntilKnownWithDontTellAgain() {
        assertSaw(host.run("open epdm_upgrademainpage"), "opened: epdm_upgrade_notice");
        assertSaw(host.run("show"), "imageap {imageKey=kingdee/epdm/images/upgrade/upgrade_instruction_zh_CN.png}");
        // Acknowledging without ticking notips does not stop the notice, so the next open shows it
        // again.
        host.run("item toolbarap know");
        host.run("close");
        assertSaw(host.run("open epdm_upgrademainpage"), "opened: epdm_upgrade_notice");

        host.run("set notips true");
        host.run("item toolbarap know");
        host.run("close");
        List<String> again = host.run("open epdm_upgrademainpage");
        assertFalse(again.stream().anyMatch(l -> l.contains("epdm_upgrade_notice")), again::toString);
        // The record is looked up by user id 1 and app number epdm; its version column is expected
        // to be "v1".
        QFilter mine = new QFilter("user", "=", 1L).and("appnum", "=", "epdm");
        assertEquals("v1", QueryServiceHelper.queryOne("epdm_upgrade_noticeuser", "version", mine.toArray()).getString("version"));
    }
}
