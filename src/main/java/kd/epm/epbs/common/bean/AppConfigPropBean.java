/*
 * Immutable pair of a configuration key and the value ConfigurationContext.loadProp returns when
 * the application's properties lack that key.
 */
package kd.epm.epbs.common.bean;

/**
 * 应用配置属性：键与未配置时的默认值
 */
public class AppConfigPropBean {

    private final String key;
    private final String defaultValue;

    public AppConfigPropBean(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
