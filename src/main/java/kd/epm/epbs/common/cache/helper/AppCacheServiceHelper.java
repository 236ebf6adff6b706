package kd.epm.epbs.common.cache.helper;

import java.util.function.Supplier;

import kd.epm.epbs.common.cache.ICache;

/**
 * 应用级缓存（应用分类等）
 */
public class AppCacheServiceHelper {

    /**
     * Application-level cache, kept in its own MapCache apart from the global caches.
     */
    private static final ICache CACHE = new GlobalCacheServiceHelper.MapCache();

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Object value = CACHE.getIfPresent(key);
        // Get-or-load: on a miss the loader runs and its result is stored only when it is
        // non-null, so a null result is loaded again on the next call.
        if (value == null) {
            value = loader.get();
            if (value != null) {
                CACHE.put(key, value);
            }
        }
        return (T) value;
    }

    public static void remove(String key) {
        CACHE.invalidateByKey(key);
    }

    public static void clear() {
        CACHE.invalidateAll();
    }
}
