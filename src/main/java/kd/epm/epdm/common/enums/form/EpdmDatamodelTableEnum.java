/*
 * Keys of the main-model structure preview form; s() gives the key text and getFormId gives the
 * form id.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 主模型结构预览 epdm_datamodel_table：参数 id 为主模型，fields 为字段分录
 */
public enum EpdmDatamodelTableEnum {

    id, name, number, table, catalog, biz, remark, fields;

    public String s() {
        return name();
    }

    public static String getFormId() {
        return "epdm_datamodel_table";
    }
}
