/*
 * A drop-down element whose options map values to display names, drawn as a field edit control.
 * The options are copied at construction in their given order, and check rejects any option with
 * an empty value.
 */
package kd.epm.epbs.business.page.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.StringUtils;

/**
 * 下拉编辑元素：选项为 值 -> 显示名称.
 */
public class ComboEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, String> comboItems = new LinkedHashMap<>();

    public ComboEditElement(String sign, String name, Map<String, String> comboItems) {
        super(sign, name);
        // A null map leaves the element with no options, which check accepts.
        if (comboItems != null) {
            this.comboItems.putAll(comboItems);
        }
    }

    @Override
    public void check(IFormView view) {
        super.check(view);
        // Runs after the base sign check; the first empty value stops the check, reporting the
        // element's sign.
        for (String value : comboItems.keySet()) {
            if (StringUtils.isEmpty(value)) {
                throw new KDBizException(ResManager.loadKDString("动态页面下拉元素%1$s存在值为空的选项。", "ComboEditElement_0",
                        "epm-epbs-business", new Object[]{getSign()}));
            }
        }
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
