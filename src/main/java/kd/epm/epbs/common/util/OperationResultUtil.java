/*
 * Shows an operation's validation error messages on a form as a single error notification.
 */
package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * 展示操作结果的错误信息
 */
public class OperationResultUtil {

    public static void showOperationResult(IFormView view, OperationResult result) {
        // Messages are joined with newlines, so an empty list gives an empty notification text.
        String errors = String.join("\n", result.getValidateResult().getErrorMessages());
        view.showErrorNotification(errors);
    }
}
