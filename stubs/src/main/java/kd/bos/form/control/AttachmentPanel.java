// Stand-in for the Kingdee Cosmic platform: an attachment panel, the files uploaded to it and the plug-ins that hear them being uploaded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    /** The files uploaded to the panel: name and url of each. */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<UploadListener> getListeners() {
        return listeners;
    }
}
