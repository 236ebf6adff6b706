/*
 * Maps the two model administrator kinds to their stored codes: "0" for the creator and "1" for a
 * manager.
 */
package kd.epm.epbs.common.enums;

/**
 * 体系管理员类型
 */
public enum ModelAdminTypeEnum {

    CREATOR("0"),
    MANAGER("1");

    private final String type;

    ModelAdminTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
