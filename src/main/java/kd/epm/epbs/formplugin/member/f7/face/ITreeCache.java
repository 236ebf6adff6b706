/*
 * Remembers the id of the currently selected tree node in the page cache. A null or empty id
 * removes the key, and the getter returns whatever is stored, which may be null.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员标准F7 树 缓存 接口
 *
 */
public interface ITreeCache {
    /**
     * 缓存 已选择的节点 缓存
     */
    default void cacheNodeId(@NotNull IPageCache pageCache, String nodeId) {
        if(StringUtils.isNotEmpty(nodeId)) {
            pageCache.put("NODE_MEMBER_CACHE_SELECT", nodeId);
        } else{
            pageCache.remove("NODE_MEMBER_CACHE_SELECT");
        }
    }

    /**
     * 从缓存中获取保存的 节点id
     */
    default String getCacheNodeId(@NotNull IPageCache pageCache) {
        return pageCache.get("NODE_MEMBER_CACHE_SELECT");
    }
}
