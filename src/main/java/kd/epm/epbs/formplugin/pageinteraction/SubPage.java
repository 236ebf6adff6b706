/*
 * Sends messages upward from a child page: each MainPage plugin of the parent view dispatches the
 * message with the parent as the current view. The parent's pending actions are then pushed.
 * Without a parent view or plugin proxy the message is dropped silently.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;

public interface SubPage extends InteractivePage {

    @Override
    default void sendMsg(IFormView curview, CommandParam com) {
        IFormView pv = curview.getParentView();
        if (pv != null) {
            FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                // When several plugins on the parent are MainPage, each one dispatches. The
                // receiver set shared through the same CommandParam keeps any page from being
                // served twice.
                proxy.getPlugIns().forEach(e -> {
                    if (MainPage.class.isAssignableFrom(e.getClass())) {
                        MainPage.class.cast(e).disPatchMsg(pv, com);
                    }
                });
                curview.sendFormAction(pv);
            }
        }
    }
}
