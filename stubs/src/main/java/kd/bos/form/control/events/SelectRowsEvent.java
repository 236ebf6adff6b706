// Stand-in for the Kingdee Cosmic platform: the selected rows of a grid changed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {
    public SelectRowsEvent(Object source) {
        super(source);
    }
}
