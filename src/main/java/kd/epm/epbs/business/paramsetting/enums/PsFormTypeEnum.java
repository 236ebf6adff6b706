/*
 * Identifies which form edits a parameter's value. DEFAULT and COMMON carry fixed form ids, while
 * CUSTOM carries none because ParamSettingModel.getFormId then uses the parameter's own form
 * string as the form id. An unknown index resolves to DEFAULT.
 */
package kd.epm.epbs.business.paramsetting.enums;

/**
 * 参数值表单的类型
 */
public enum PsFormTypeEnum {

    /** 默认表单：一个参数值字段 params */
    DEFAULT(0, "epbs_paramsetting_default"),
    /** 通用表单：按表单定义（控件列表）动态生成字段 */
    COMMON(1, "epbs_paramsetting_common"),
    /** 自定义表单：表单定义即表单标识 */
    CUSTOM(2, null);

    private final int index;

    private final String formId;

    PsFormTypeEnum(int index, String formId) {
        this.index = index;
        this.formId = formId;
    }

    public int getIndex() {
        return index;
    }

    public String getFormId() {
        return formId;
    }

    public static PsFormTypeEnum getByIndex(int index) {
        for (PsFormTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return DEFAULT;
    }
}
