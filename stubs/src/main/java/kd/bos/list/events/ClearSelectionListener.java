// Stand-in for the Kingdee Cosmic platform: hears "clear the selection" of a list.
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject e);
}
