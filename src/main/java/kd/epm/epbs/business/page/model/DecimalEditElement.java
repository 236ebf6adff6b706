/*
 * A numeric text element that caches its value as a BigDecimal.
 */
package kd.epm.epbs.business.page.model;

import java.math.BigDecimal;

import kd.bos.form.IPageCache;

/**
 * 数值编辑元素：值为BigDecimal.
 */
public class DecimalEditElement extends TextEditElement {

    private static final long serialVersionUID = 1L;

    public DecimalEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    @Override
    public void setValue(IPageCache pageCache, Object value) {
        if (value == null || value instanceof BigDecimal) {
            putCachedValue(pageCache, value);
        } else {
            // Text is trimmed before parsing, so " 12.50 " caches 12.50, blank text clears the
            // value, and non-numeric text makes the BigDecimal constructor throw.
            String text = value.toString().trim();
            putCachedValue(pageCache, text.isEmpty() ? null : new BigDecimal(text));
        }
    }
}
