/*
 * Immutable item of a permission-setting row: the entity it comes from, the code within that
 * entity and a display name.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

/**
 * 权限设置一行中的一项：实体（维度或业务对象）与其中的编码（维度编码或业务类型编码）、名称
 */
public class AuthSetDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    private final String dimNumber;

    private final String name;

    public AuthSetDetailBean(String entityNumber, String dimNumber, String name) {
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
        this.name = name;
    }

    /**
     * @param value 实体#编码
     */
    public static AuthSetDetailBean createInstance(String value, String name) {
        // Limit 2 splits only at the first "#": "ent#a#b" gives entity "ent" and code "a#b"; a
        // value without "#" gives a null code.
        String[] split = value.split("#", 2);
        return new AuthSetDetailBean(split[0], split.length > 1 ? split[1] : null, name);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getName() {
        return name;
    }
}
