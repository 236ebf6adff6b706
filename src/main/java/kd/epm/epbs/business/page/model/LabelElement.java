/*
 * A label element drawn as a plain control; it adds no checks or value handling of its own.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.form.control.Control;

/**
 * 标签元素.
 */
public class LabelElement extends Element {

    private static final long serialVersionUID = 1L;

    public LabelElement(String sign, String name) {
        super(sign, name);
    }

    @Override
    protected Control createControl() {
        return new Control();
    }
}
