/*
 * A text element drawn as a field edit control, with an optional referenced entity.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.StringUtils;

/**
 * 文本编辑元素.
 */
public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    // 元素所引用的实体，可为空
    private final String entityNumber;

    /**
     * Takes name before sign, the order its subclasses also use.
     */
    public TextEditElement(String name, String sign, String entityNumber) {
        super(sign, name);
        this.entityNumber = entityNumber;
    }

    @Override
    public void check(IFormView view) {
        super.check(view);
        // The entity is only checked when given, with the same existence check as base-data
        // elements.
        if (StringUtils.isNotEmpty(entityNumber)) {
            BaseEditElement.checkEntity(getSign(), entityNumber);
        }
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
