// Stand-in for the Kingdee Cosmic platform: the designer metadata of a field's control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private boolean quickAddNew;
    private boolean fireUpdEvt;
    private String fieldTextAlign;
    private String labelDirection;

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
}
