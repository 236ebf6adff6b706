// Stand-in for the Kingdee Cosmic platform: files were uploaded; their urls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** the files' names: the last part of each url (or the name an attachment tells) */
    public Object[] getNames() {
        Object[] names = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            Object u = urls[i] instanceof java.util.Map ? ((java.util.Map<?, ?>) urls[i]).get("name") : urls[i];
            String s = String.valueOf(u);
            names[i] = s.substring(s.lastIndexOf('/') + 1);
        }
        return names;
    }

    public Object[] getUrls() {
        return urls;
    }
}
