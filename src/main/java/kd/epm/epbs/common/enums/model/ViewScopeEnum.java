/*
 * Maps view scope to its stored codes: "1" for common and "2" for private.
 */
package kd.epm.epbs.common.enums.model;

/**
 * 视图范围：公共视图，或业务模型私有的视图
 */
public enum ViewScopeEnum {

    COMMOM("1"),
    PRIVATE("2");

    private final String value;

    ViewScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
