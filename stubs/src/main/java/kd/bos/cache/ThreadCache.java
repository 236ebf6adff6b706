// Stand-in for the Kingdee Cosmic platform: a cache that lives for one request (here: one thread).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<Object> loader) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.get());
        }
        return map.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    /** The host ends a request after each user action. */
    public static void clear() {
        CACHE.get().clear();
    }
}
