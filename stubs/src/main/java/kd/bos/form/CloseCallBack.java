// Stand-in for the Kingdee Cosmic platform: which plug-in hears that a form it opened has closed, and under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private final String controllerClassName;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.controllerClassName = plugin.getClass().getName();
        this.actionId = actionId;
    }

    /** The plug-in named by its class. */
    public CloseCallBack(String controllerClassName, String actionId) {
        this.controllerClassName = controllerClassName;
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
