/*
 * A check-box element drawn with a field edit control; its constructor takes name first, then
 * sign.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 复选框元素.
 */
public class CheckBox extends Element {

    private static final long serialVersionUID = 1L;

    public CheckBox(String name, String sign) {
        super(sign, name);
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
