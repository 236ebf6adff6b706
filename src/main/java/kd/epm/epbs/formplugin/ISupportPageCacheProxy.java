/*
 * Marks a form plugin whose page cache may be proxied, exposing the cache, a flush hook, and an
 * opt-in switch that defaults off.
 */
package kd.epm.epbs.formplugin;

import kd.bos.form.IPageCache;

/**
 * @desc: 代理PageCache标识
 */
public interface ISupportPageCacheProxy {
    /**
     * 取pagecache
     */
    IPageCache getPageCache();

    /**
     * pagecache 同步缓存
     */
    void pushCache();

    /**
     * 是否启用pagecache代理
     */
    default boolean isOpenPageCacheProxy() {
        return false; //默认不启用
    }

}
