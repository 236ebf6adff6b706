// Stand-in for the Kingdee Cosmic platform: an attachment panel and the plug-ins that hear files being uploaded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<UploadListener> getListeners() {
        return listeners;
    }
}
