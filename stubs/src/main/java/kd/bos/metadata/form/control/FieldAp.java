// Stand-in for the Kingdee Cosmic platform: the designer metadata of a field's control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private boolean quickAddNew;
    private boolean fireUpdEvt;
    private String fieldTextAlign;
    private String labelDirection;
    private Field field;
    private boolean hyperlink;
    private int fieldStyle;

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("name", field == null || field.getName() == null ? getName() : field.getName());
        map.put("mustInput", field != null && field.isMustInput());
        return map;
    }

    /** at run time the field's edit control */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    /**
     * The display format is dropped in this stub, while the platform's FieldAp keeps it in the
     * field's control metadata.
     */
    public void setDisplayFormatString(String displayFormatString) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }
}
