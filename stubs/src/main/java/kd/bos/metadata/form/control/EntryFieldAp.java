// Stand-in for the Kingdee Cosmic platform: the designer metadata of an entry-grid column or a field in a panel.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.DateTimeField;

public class EntryFieldAp extends FieldAp {
    private boolean showTitle;
    private String alignSelf;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (isHyperlink()) {
            control.put("hyperlink", true);
        }
        return control;
    }

    /** The field's edit control. */
    @Override
    public Control buildRuntimeControl() {
        Control control = getField() instanceof DateTimeField ? new DateTimeEdit() : new TextEdit();
        control.setKey(getKey());
        return control;
    }
}
