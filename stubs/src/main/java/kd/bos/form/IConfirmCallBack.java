// Stand-in for the Kingdee Cosmic platform: a plug-in that hears the answers to its confirmations.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
