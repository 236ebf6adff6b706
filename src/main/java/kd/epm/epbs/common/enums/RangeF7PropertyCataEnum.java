/*
 * Maps the two row kinds to the string codes "1" and "2" and back.
 */
package kd.epm.epbs.common.enums;

/**
 * 范围F7 行的类别：维度成员或自定义属性值
 */
public enum RangeF7PropertyCataEnum {

    MEMBER("1"),
    CUSTOM_PROPERTY("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static RangeF7PropertyCataEnum of(String type) {
        // Matches exactly; null or any other code returns null.
        for (RangeF7PropertyCataEnum cata : values()) {
            if (cata.index.equals(type)) {
                return cata;
            }
        }
        return null;
    }
}
