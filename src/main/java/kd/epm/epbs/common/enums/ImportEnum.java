/*
 * Maps the two import modes to their stored string codes, "1" and "2".
 */
package kd.epm.epbs.common.enums;

/**
 * 导入方式：只新增，或新增并更新
 */
public enum ImportEnum {

    IMPORTTYPE_NEW("1"),
    IMPORTTYPE_ADDANDUPADTA("2");

    private final String index;

    ImportEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
