// Stand-in for the Kingdee Cosmic platform: the cache of one open page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    void saveChanges();

    /** all the values of the page's cache */
    java.util.Map<String, String> getAll();
}
