// Stand-in for the Kingdee Cosmic platform: which plug-in hears the answer to a confirmation, and under which callback id.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private final String callBackId;
    private final String controllerClassName;

    /** a confirmation that no plug-in hears */
    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
        this.controllerClassName = null;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.controllerClassName = plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }
}
