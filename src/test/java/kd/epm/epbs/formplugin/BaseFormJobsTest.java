package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.bd.model.ModelListPlugin;

class BaseFormJobsTest extends HostTestSupport {

    @Test
    void messageFormShowsItsMsg() {
        // The message form shows whatever text comes in its msg parameter.
        host.run("open epbs_textmsg msg=体系不存在");
        assertSaw(host.run("show"), "msg = 体系不存在");
    }

    @Test
    void listIsRefusedWithoutLicenceAndOpensBehindTheCheck() {
        // Without a licence the list is refused and the message form opens in its place with the
        // reason.
        List<String> lines = host.run("list epbs_model");
        assertSaw(lines, "refused: epbs_model: 应用“epbs”的“epbs_model”没有可用的许可");
        assertSaw(lines, "opened: epbs_textmsg");
        assertSaw(host.run("show"), "没有可用的许可");

        // Opened directly, the same list becomes the current view with its list plug-in first.
        FormView list = listBehindLicence("epbs_model");
        assertEquals(list, host.current());
        assertTrue(list.getPlugIns().get(0) instanceof ModelListPlugin);
    }

    @Test
    void forwardOpensTheEpbsFormWithTheCallersParameters() {
        // The callers' form numbers open the epbs forms, passing their parameters along.
        assertSaw(host.run("list epm_datasource from=bcm"), "opened: list epbs_datasource {from=bcm}");
        assertSaw(host.run("open eb_param_setting from=eb"), "opened: epbs_param_setlist {from=eb}");
    }

    @Test
    void upgradeNoticeRecordsDoNotNotifyOnlyWhenTicked() {
        host.run("open epbs_upgradenotice");
        assertSaw(host.run("show"), "imageap {imageKey=kingdee/epbs/images/upgrade/upgrade_instruction_zh_CN.png}");
        QFilter mine = new QFilter("user.id", "=", 1L).and("appnum", "=", "epbs");
        // With notips unticked, pressing know records nothing; once it is ticked, a record for
        // user 1 in epbs is kept.
        host.run("item toolbarap know");
        assertFalse(QueryServiceHelper.exists("epbs_noticeuser", mine.toArray()));
        host.run("set notips true");
        host.run("item toolbarap know");
        assertTrue(QueryServiceHelper.exists("epbs_noticeuser", mine.toArray()));
    }

    @Test
    void cacheToolQueriesAndClearsByKeyPrefixAndAll() {
        long modelId = newId(host.run("data epbs_model {\"shownumber\": \"CACHE1\", \"name\": \"缓存体系\"}"));
        // Loading the model fills the common cache under KEY_PREFIX plus its id.
        EpbsModelCacheHelper.get(modelId);
        String key = EpbsModelCacheHelper.KEY_PREFIX + modelId;
        host.run("open epbs_clearcache");
        host.run("set cachetype CommonCache");
        host.run("set cachekey " + key);
        host.run("click query");
        assertSaw(host.run("show"), "cachevalue = kd.epm.epbs.common.model.cache.EpbsModelCache");

        host.run("click clear");
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent(key));
        host.run("click query");
        assertSaw(host.run("show"), "cachevalue = 无缓存内容。");

        EpbsModelCacheHelper.get(modelId);
        GlobalCacheServiceHelper.getCommonCache().put("other", "x");
        // A key ending in * clears only the keys with that prefix; the other entry stays.
        host.run("set cachekey epbs_model|*");
        host.run("click clear");
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent(key));
        assertEquals("x", GlobalCacheServiceHelper.getCommonCache().getIfPresent("other"));
        // An empty key clears the whole common cache.
        host.run("set cachekey");
        host.run("click clear");
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent("other"));
    }

    @Test
    void cacheToolClearsTheAppCache() {
        AppCacheServiceHelper.get("apps", () -> "before");
        host.run("open epbs_clearcache");
        host.run("click clearappcache");
        // The new supplier runs only because the clear removed the earlier value.
        assertEquals("after", AppCacheServiceHelper.get("apps", () -> "after"));
    }

    @Test
    void cacheToolWantsAKeyToQuery() {
        host.run("open epbs_clearcache");
        host.run("set cachetype TemporaryCache");
        // Querying needs a key whatever the cache type.
        assertSaw(host.run("click query"), "error: 请填写'缓存key值'。");
    }

    @Test
    void localLanguageToolShowsItsMessages() {
        host.run("data epbs_dimtype {\"number\": \"Entity\", \"name\": \"组织\", \"status\": \"C\"}");
        host.run("open epbs_locallang");
        host.run("set mulilangtextfield 中文名称");
        assertSaw(host.run("click buttonap1"), "confirm: 中文名称 [OKCancel]");
        assertSaw(host.run("click buttonap111"), "confirm: buttonap111===>error");
        assertSaw(host.run("click buttonap3"), "tip: getLocaleValue====>组织");
        assertSaw(host.run("click buttonap4"), "confirm: 组织 [OKCancel]");
        assertSaw(host.run("click buttonap1111"), "confirm: zh_CN [OKCancel]");
    }
}
