/*
 * Maps each way a relation field gets its data to the code stored for it, "1" through "4".
 */
package kd.epm.epbs.common.model.bean.relation;

/**
 * 关系模型字段的取数类型：维度库（来源维度为维度库或多维模型）、多维模型、基础资料、无
 */
public enum RelationTypeEnum {

    DIMLIB("1"),
    MODEL("2"),
    BASICDATA("3"),
    NOTHING("4");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
