/*
 * Holds the symbol stored for each aggregation operator: "+", "-" or "~".
 */
package kd.epm.epbs.common.enums.model;

/**
 * 成员的汇总方式：加、减、忽略
 */
public enum AggoprtEnum {

    ADD("+"),
    SUBTRACT("-"),
    SKIP("~");

    private final String value;

    AggoprtEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
