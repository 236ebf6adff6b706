// Stand-in for the Kingdee Cosmic platform: a container split into panels; a panel may be hidden.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        Map<String, Object> state = new HashMap<>(2);
        state.put(direction.name(), hide ? "hidden" : "shown");
        getView().updateControlMetadata(getKey(), state);
    }

    public void setSubContainerMinWidth(int width) {
    }
}
