package kd.epm.epbs.business.page.model;

import java.math.BigDecimal;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.StringUtils;

/**
 * 数值编辑元素：值为BigDecimal.
 */
public class DecimalEditElement extends Element {

    private static final long serialVersionUID = 1L;

    // 元素所引用的实体，可为空
    private final String entityNumber;

    public DecimalEditElement(String name, String sign, String entityNumber) {
        super(sign, name);
        this.entityNumber = entityNumber;
    }

    @Override
    public void check(IFormView view) {
        super.check(view);
        if (StringUtils.isNotEmpty(entityNumber)) {
            BaseEditElement.checkEntity(getSign(), entityNumber);
        }
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }

    @Override
    public void setValue(IPageCache pageCache, Object value) {
        if (value == null || value instanceof BigDecimal) {
            putCachedValue(pageCache, value);
        } else {
            String text = value.toString().trim();
            putCachedValue(pageCache, text.isEmpty() ? null : new BigDecimal(text));
        }
    }
}
