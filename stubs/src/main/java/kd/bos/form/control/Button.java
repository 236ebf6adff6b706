// Stand-in for the Kingdee Cosmic platform: a button and the plug-ins that hear its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Button extends Control implements kd.bos.form.control.events.ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    @Override
    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** The code clicks the button: its listeners hear it as a user's click. */
    public void click() {
        List<ClickListener> listeners = new ArrayList<>(clickListeners);
        BeforeClickEvent before = new BeforeClickEvent(this);
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            listeners.forEach(l -> l.click(new EventObject(this)));
            // then the operation the metadata binds to the button, if any
            String operation = getView() instanceof FormView && ((FormView) getView()).getMetadata() != null
                    ? ((FormView) getView()).getMetadata().items.get(getKey()) : null;
            if (operation != null) {
                getView().invokeOperation(operation);
            }
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
