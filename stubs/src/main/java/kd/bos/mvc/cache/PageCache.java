// Stand-in for the Kingdee Cosmic platform: the cache of one open page, kept in memory by page id.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * Keeps every page's values in one JVM-wide map by page id; a null put removes the key, big
 * objects share that map, saveChanges does nothing.
 */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    /** the page closes: its cache goes */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }

    @Override
    public void saveChanges() {
    }

    @Override
    public Map<String, String> getAll() {
        return new java.util.TreeMap<>(values);
    }
}
