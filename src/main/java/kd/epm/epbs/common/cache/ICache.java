/*
 * Cache contract: get and put, plus removal by key, by key prefix or of everything.
 */
package kd.epm.epbs.common.cache;

/**
 * EPM 缓存
 */
public interface ICache {

    Object getIfPresent(String key);

    void put(String key, Object value);

    void invalidateByKey(String key);

    void invalidateStartsWithKey(String prefix);

    void invalidateAll();
}
