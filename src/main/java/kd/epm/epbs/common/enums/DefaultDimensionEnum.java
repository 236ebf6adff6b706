/*
 * Default dimensions, each with a dimension number, a Chinese fallback name and a resource id for
 * the localized name.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务模型的默认维度：业务域的组织、财年、期间，多维模型另有科目
 */
public enum DefaultDimensionEnum {

    Entity("Entity", "组织", "DefaultDimensionEnum_1"),
    Account("Account", "科目", "DefaultDimensionEnum_4"),
    Year("Year", "财年", "DefaultDimensionEnum_2"),
    Period("Period", "期间", "DefaultDimensionEnum_3");

    private final String number;

    private final String name;

    private final String resourceId;

    DefaultDimensionEnum(String number, String name, String resourceId) {
        this.number = number;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getTypeName() {
        return ResManager.loadKDString(name, resourceId, "epm-epbs-common", new Object[0]);
    }

    /** 默认维度类型的维度编码 */
    public static String getNumberByType(String type) {
        // Matches type against the constant name, not the localized name, e.g. "Year" gives "Year"
        // and an unknown type gives null; for all four constants the number equals the constant
        // name.
        return Arrays.stream(values()).filter(d -> d.name().equals(type)).map(d -> d.number).findFirst().orElse(null);
    }

    /** 业务域的默认维度（组织、财年、期间）的名称 */
    public static List<String> getDefaultDimainDimNameList() {
        // Returns the localized names in the order organization, fiscal year, period; Account is
        // left out.
        return Arrays.asList(Entity.getTypeName(), Year.getTypeName(), Period.getTypeName());
    }
}
