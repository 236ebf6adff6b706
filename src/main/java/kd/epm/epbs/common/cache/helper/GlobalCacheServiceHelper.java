/*
 * Holds two process-wide in-memory caches, common and temporary, as static MapCache instances.
 * Each one is a thin ICache over a ConcurrentHashMap.
 */
package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.cache.ICache;

/**
 * 全局缓存：公共缓存与临时缓存
 */
public class GlobalCacheServiceHelper {

    private static final ICache COMMON = new MapCache();

    private static final ICache TEMPORARY = new MapCache();

    public static ICache getCommonCache() {
        return COMMON;
    }

    public static ICache getTemporaryCache() {
        return TEMPORARY;
    }

    /**
     * Package-private ICache that both helpers in this package use; ConcurrentHashMap rejects null
     * keys and values, so put with a null throws NullPointerException.
     */
    static class MapCache implements ICache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object getIfPresent(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public void invalidateByKey(String key) {
            values.remove(key);
        }

        @Override
        public void invalidateStartsWithKey(String prefix) {
            // Removes, through the key-set view, every key that starts with prefix, e.g. the
            // prefix "m_" drops "m_1" and "m_2" but keeps "x_m_1".
            values.keySet().removeIf(k -> k.startsWith(prefix));
        }

        @Override
        public void invalidateAll() {
            values.clear();
        }
    }
}
