// Stand-in for the Kingdee Cosmic platform: a label control; the text set on it is what the user reads.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class Label extends Control {

    public void setText(String text) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("text", text);
        getView().updateControlMetadata(getKey(), metadata);
    }
}
