/*
 * Holds the arguments of one localized resource lookup and runs that lookup on demand, so the text
 * follows the language in effect at each call, not at construction.
 */
package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本：资源文本、资源id、系统类型与格式化参数
 */
public class MultiLangEnumBridge implements Serializable {

    private final String description;

    private final String resourceID;

    private final String systemType;

    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        // Delegates with an empty argument array, so the text is loaded without format arguments.
        this(description, resourceID, systemType, new Object[0]);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        // The array is kept as given, not copied, so a caller that changes it later changes what
        // loadKDString formats.
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public LocaleString getLocaleString() {
        // Loads the text again on every call and wraps it in a new LocaleString.
        return new LocaleString(loadKDString());
    }

    /** 当前语言的文本 */
    @Override
    public String toString() {
        return loadKDString();
    }
}
