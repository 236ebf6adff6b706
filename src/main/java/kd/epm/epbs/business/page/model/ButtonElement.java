/*
 * A page element drawn as a button; it adds no checks or value handling of its own to what it
 * inherits.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;

/**
 * 按钮元素.
 */
public class ButtonElement extends Element {

    private static final long serialVersionUID = 1L;

    public ButtonElement(String sign, String name) {
        super(sign, name);
    }

    @Override
    protected Control createControl() {
        return new Button();
    }
}
