// Stand-in for the Kingdee Cosmic platform: a click on a list row.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
