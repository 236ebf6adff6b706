// Stand-in for the Kingdee Cosmic platform: a label control; the text set on it is what the user reads, and a click on it is heard.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ClickListener;

public class Label extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void setText(String text) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("text", text);
        getView().updateControlMetadata(getKey(), metadata);
    }
}
