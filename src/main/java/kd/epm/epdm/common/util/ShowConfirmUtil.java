/*
 * Joins a title and its detail lines with newlines into one tip; an empty list shows only the
 * title.
 */
package kd.epm.epdm.common.util;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 带明细的提示
 */
public class ShowConfirmUtil {

    /** 提示：首行为结果，其后每行一条明细 */
    public static void showTipNotification(IFormView view, String title, List<String> details) {
        StringBuilder tip = new StringBuilder(title);
        details.forEach(detail -> tip.append('\n').append(detail));
        view.showTipNotification(tip.toString());
    }
}
