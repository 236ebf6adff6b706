/*
 * One resource-type group, DataModel, whose caption is loaded through ResManager; get maps the
 * group value back to the constant.
 */
package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资源类型分组
 */
public enum ResourceTypeGroupEnum {

    DataModel("DataModel", "数据模型", "ResourceTypeGroupEnum_1");

    private final String value;

    private final String name;

    private final String resourceId;

    ResourceTypeGroupEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String value() {
        return value;
    }

    public String loadKDString() {
        // Passes the Chinese caption, the resource id, the epm-epdm-common group and an empty
        // format-argument array, resolving the text anew on each call.
        return ResManager.loadKDString(name, resourceId, "epm-epdm-common", new Object[0]);
    }

    public static ResourceTypeGroupEnum get(String value) {
        for (ResourceTypeGroupEnum group : values()) {
            // Case-sensitive; an unknown or null value gives null.
            if (group.value.equals(value)) {
                return group;
            }
        }
        return null;
    }
}
