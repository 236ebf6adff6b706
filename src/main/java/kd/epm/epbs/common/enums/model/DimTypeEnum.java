/*
 * Lists the dimension type values and whether members of each type can carry custom properties.
 * getDimType turns a stored type string into its constant.
 */
package kd.epm.epbs.common.enums.model;

/**
 * 维度类型：维度类型（epbs_dimtype）的 type 值
 */
public enum DimTypeEnum {

    /**
     * Only Entity, Account and Custom allow custom properties. The member picker's
     * canShowCustomProperty depends on this flag.
     */
    Entity("Entity", true),
    Account("Account", true),
    Period("Period", false),
    Year("Year", false),
    Currency("Currency", false),
    Process("Process", false),
    DataType("DataType", false),
    Version("Version", false),
    Scenario("Scenario", false),
    InternalCompany("InternalCompany", false),
    EntityList("EntityList", false),
    Custom("Custom", true);

    private final String value;

    /** 成员可否有自定义属性 */
    private final boolean hasCustomProperty;

    DimTypeEnum(String value, boolean hasCustomProperty) {
        this.value = value;
        this.hasCustomProperty = hasCustomProperty;
    }

    public String getValue() {
        return value;
    }

    public boolean isHasCustomProperty() {
        return hasCustomProperty;
    }

    public static DimTypeEnum getDimType(String value) {
        // Matching is case-sensitive, so "entity" or null return null, not Entity.
        for (DimTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
