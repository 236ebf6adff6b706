/*
 * Cancels a save when the form fails the empty-field check, the number-rule check or the duplicate
 * check; other operation types pass unchecked.
 */
package kd.epm.epbs.formplugin.common;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;

public class BaseDataValidatePlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate fo = (FormOperate) args.getSource();
        String opType = fo.getType();
        if ("save".equals(opType)) {
            // The || chain short-circuits: once one check fails, the later checks do not run.
            boolean notValid = ControlValIfNullUtil.validateFail2ShowTips(this.getView())
                    || !NumberRuleUtils.checkNumber(this.getView())
                    || NumberRuleUtils.checkIfRepeat((BaseView) this.getView());

            if (notValid) {
                args.setCancel(true);
            }
        }
    }
}
