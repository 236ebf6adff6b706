/*
 * Maps the two dimension sources to their stored codes: "1" for inherited and "2" for selected.
 */
package kd.epm.epbs.common.enums.model;

/**
 * 业务模型引用维度的来源：继承自业务域、在模型中选择
 */
public enum BizModelCreateTypeEnum {

    BUSINESSDIM("1"),
    SELECTDIM("2");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
