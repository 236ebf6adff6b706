/*
 * Field keys of the model-field form, plus one shared Fields helper that builds a select-field
 * list from them.
 */
package kd.epm.epdm.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 模型字段 epdm_dm_preset：数据模型与主模型的对应、主模型的字段
 */
public enum EpdmDmPresetEnum {

    datamodel, mainmodel, field, datatype, content, required, isprimary;

    private static final Fields FIELDS = new Fields();

    public String s() {
        return name();
    }

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static Fields get() {
        return FIELDS;
    }

    public static class Fields {

        public String selectFields() {
            // Joins every constant name in declaration order, giving
            // "datamodel,mainmodel,field,datatype,content,required,isprimary". A newly added
            // constant joins the list automatically.
            return Arrays.stream(values()).map(EpdmDmPresetEnum::s).collect(Collectors.joining(","));
        }
    }
}
