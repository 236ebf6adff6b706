// Stand-in for the Kingdee Cosmic platform: an app's shared cache (values by key, seen by every request of the app).
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
