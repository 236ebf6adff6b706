/*
 * Keeps the selector's search state in the page cache under two keys: the tree node found by a
 * search, as a serialized F7Member, and the property value chosen for property search, as a
 * serialized DynamicObject. Passing null to either cache method removes its key, and the clear
 * methods rely on that. The getters return null when the key is absent or empty.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.epbs.formplugin.member.f7.F7Member;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员标准F7搜索树缓存接口
 *
 */
public interface ISearchTreeCache {

    /**
     * 缓存在搜索树中
     */
    default void cacheSearchTree(@NotNull IPageCache pageCache, F7Member member) {
        if(member == null) {
            pageCache.remove("TREE_CACHE_SEARCH");
        } else {
            pageCache.put("TREE_CACHE_SEARCH", SerializationUtils.toJsonString(member));
        }
    }
    /**
     * 清空搜索树 缓存
     */
    default void clearSearchTreeCache(@NotNull IPageCache pageCache) {
        this.cacheSearchTree(pageCache, null);
    }

    /**
     * 获取搜索树中节点
     */
    default F7Member getSearchTreeByCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("TREE_CACHE_SEARCH");
        if(StringUtils.isNotEmpty(_cacheStr)) {
            // A new object is deserialized on each call, so changes to the returned member reach
            // the cache only through another cacheSearchTree call.
            return SerializationUtils.fromJsonString(_cacheStr, F7Member.class);
        }
        return null;
    }


    /**
     * 缓存搜索属性
     */
    default void cacheSearchPropertyTree(@NotNull IPageCache pageCache, DynamicObject propertyValue) {
        if(propertyValue == null) {
            pageCache.remove("PROPERTY_CACHE_SEARCH");
        } else {
            pageCache.put("PROPERTY_CACHE_SEARCH", SerializationUtils.toJsonString(propertyValue));
        }
    }
    /**
     * 清空 缓存
     */
    default void clearSearchPropertyCache(@NotNull IPageCache pageCache) {
        this.cacheSearchPropertyTree(pageCache, null);
    }

    /**
     * 获取属性
     */
    default Map<String,Object> getSearchPropertyByCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("PROPERTY_CACHE_SEARCH");
        if(StringUtils.isNotEmpty(_cacheStr)) {
            // Written as a DynamicObject but read back as a plain Map, so callers work with the
            // deserialized key-value form rather than a DynamicObject.
            return SerializationUtils.fromJsonString(_cacheStr, Map.class);
        }
        return null;
    }
}
