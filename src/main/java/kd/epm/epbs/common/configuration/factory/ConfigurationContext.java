/*
 * Singleton enum that reads configuration/<appNum>.properties from the classpath once per
 * application and keeps the result in memory. loadByAppNum fills the cache lazily through read,
 * and loadProp looks up one key and falls back to the property's default.
 */
package kd.epm.epbs.common.configuration.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

/**
 * 应用配置：每个应用的配置属性，来自 configuration/&lt;应用编码&gt;.properties
 */
public enum ConfigurationContext {
    INSTANCE;

    private final Map<String, Map<String, String>> props = new ConcurrentHashMap<>();

    public Map<String, String> loadByAppNum(String appNum) {
        // computeIfAbsent runs read once per appNum; a missing file caches an empty map as well,
        // so this instance does not pick up a file that is added later.
        return props.computeIfAbsent(appNum, this::read);
    }

    /** 应用的一个配置属性，未配置时取默认值 */
    public String loadProp(String appNum, AppConfigPropBean prop) {
        return loadByAppNum(appNum).getOrDefault(prop.getKey(), prop.getDefaultValue());
    }

    public String loadProp(String appNum, AppConfigPropEnum prop) {
        return loadProp(appNum, prop.getProp());
    }

    private Map<String, String> read(String appNum) {
        try (InputStream in = ConfigurationContext.class.getClassLoader().getResourceAsStream("configuration/" + appNum + ".properties")) {
            if (in == null) {
                return Collections.emptyMap();
            }
            Properties properties = new Properties();
            // Reads the stream as UTF-8 so that non-ASCII values load intact; Properties.load on a
            // raw InputStream would assume ISO-8859-1.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, String> result = new TreeMap<>();
            properties.stringPropertyNames().forEach(k -> result.put(k, properties.getProperty(k)));
            // Copies the values into a sorted, unmodifiable map, so callers cannot change what is
            // cached.
            return Collections.unmodifiableMap(result);
        } catch (IOException e) {
            throw new KDBizException("读取应用配置失败：" + appNum);
        }
    }
}
