/*
 * When the form opens, copies the "msg" custom parameter passed by the caller into the form's msg
 * field.
 */
package kd.epm.epbs.formplugin.common;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TextMsgPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("msg", this.getView().getFormShowParameter().getCustomParam("msg"));
    }
}
