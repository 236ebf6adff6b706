/*
 * Field keys of the main-model form; s() returns each constant's name as the key.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 主模型 epdm_datamodel
 */
public enum EpdmDatamodelEnum {

    name, number, table, catalog, biz, remark;

    public String s() {
        return name();
    }

    public static String getFormId() {
        return "epdm_datamodel";
    }
}
