/*
 * Pairs each grantee entity with its localized display name and finds the constant for an entity
 * number.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;

/**
 * 授权对象的类型：用户、用户组（实体编码与名称）
 */
public enum UserTypeEnum {

    USER("bos_user", new MultiLangEnumBridge("用户", "UserTypeEnum_0", "epm-epbs-common")),
    USERGROUP("bos_usergroup", new MultiLangEnumBridge("用户组", "UserTypeEnum_1", "epm-epbs-common"));

    private final String entityNum;

    private final MultiLangEnumBridge name;

    UserTypeEnum(String entityNum, MultiLangEnumBridge name) {
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static UserTypeEnum getEnum(String entityNum) {
        // Returns the first constant whose entity number equals the argument exactly, so
        // "bos_usergroup" gives USERGROUP. Anything else, including null, gives null.
        return Arrays.stream(values()).filter(e -> e.entityNum.equals(entityNum)).findFirst().orElse(null);
    }
}
