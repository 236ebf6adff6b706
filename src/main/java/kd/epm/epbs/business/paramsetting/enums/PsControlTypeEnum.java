/*
 * Maps each control type index of the common parameter form to the platform Field metadata class
 * for that control. PsControlFieldUtils looks a control's type up here and creates the field
 * reflectively when it builds design metadata. Unknown indexes resolve to TEXT.
 */
package kd.epm.epbs.business.paramsetting.enums;

import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.commonfield.UserField;

/**
 * 通用参数表单的控件类型：控件对应的字段类
 */
public enum PsControlTypeEnum {

    /**
     * These indexes are what ParamSetControl.type holds in the stored form JSON, so renumbering
     * them changes how controls that are already saved resolve.
     */
    TEXT(0, TextField.class),
    INTEGER(1, IntegerField.class),
    DECIMAL(2, DecimalField.class),
    CHECKBOX(3, CheckBoxField.class),
    COMBO(4, ComboField.class),
    MULCOMBO(5, MulComboField.class),
    RADIOGROUP(6, RadioGroupField.class),
    RADIO(7, RadioField.class),
    BASEDATA(8, BasedataField.class),
    MULBASEDATA(9, MulBasedataField.class),
    USER(10, UserField.class),
    DATE(11, DateField.class),
    DATETIME(12, DateTimeField.class),
    DATERANGE(13, DateRangeField.class),
    TIMERANGE(14, TimeRangeField.class);

    private final int index;

    /**
     * createFieldAp creates this class through getDeclaredConstructor().newInstance(), so each
     * class listed needs a no-argument constructor it can call.
     */
    private final Class<? extends Field> clazz;

    PsControlTypeEnum(int index, Class<? extends Field> clazz) {
        this.index = index;
        this.clazz = clazz;
    }

    public int getIndex() {
        return index;
    }

    public Class<? extends Field> getClazz() {
        return clazz;
    }

    /**
     * Linear scan over values(). An unknown index such as 99 or -1 returns TEXT rather than null,
     * so callers need no null check and an unknown control is treated as a text field.
     */
    public static PsControlTypeEnum getEnumByIndex(int index) {
        for (PsControlTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return TEXT;
    }
}
