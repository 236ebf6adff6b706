/*
 * Checks each property of the form's data entity that is flagged must-input, collects those whose
 * value is null or blank text, and shows one tip listing them.
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 必录校验：表单中必录的字段未填写时提示
 */
public class ControlValIfNullUtil {

    /**
     * @return 有必录字段为空时 true（已提示），否则 false
     */
    public static boolean validateFail2ShowTips(IFormView view) {
        List<String> empty = new ArrayList<>();
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput()) {
                Object value = view.getModel().getValue(p.getName());
                // Values are tested through toString, so zero or false counts as filled; only null
                // and whitespace-only text count as empty.
                if (value == null || value.toString().trim().isEmpty()) {
                    empty.add(p.getName());
                }
            }
        }
        if (empty.isEmpty()) {
            return false;
        }
        // The tip lists property names, not captions, joined with the Chinese enumeration comma;
        // returning true tells the caller a tip was shown.
        view.showTipNotification(String.format(ResManager.loadKDString("请填写必录项：%s。", "ControlValIfNullUtil_0", "epm-epbs-common", new Object[0]), String.join("、", empty)));
        return true;
    }
}
