/*
 * Data-model resource types and the form opened to edit each one; get maps a type number to its
 * constant.
 */
package kd.epm.epdm.common.enums;

/**
 * 数据模型的资源类型（集成服务 isc_res_type）及其编辑界面
 */
public enum ResourceTypeEnum {

    DataTable("DataTable", "iscx_res_datatable"),

    DataEntity("DataEntity", "iscx_res_dataentity");

    private final String number;

    private final String editFormId;

    ResourceTypeEnum(String number, String editFormId) {
        this.number = number;
        this.editFormId = editFormId;
    }

    public String getNumber() {
        return number;
    }

    public String getEditFormId() {
        return editFormId;
    }

    public static ResourceTypeEnum get(String number) {
        for (ResourceTypeEnum type : values()) {
            // Exact, case-sensitive match: "DataTable" resolves, while "datatable" and null give
            // null.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
