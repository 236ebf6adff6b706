// Stand-in for the Kingdee Cosmic platform: a custom event a form's page receives: its key, event name and arguments.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String key;
    /**
     * Only the key has a getter in this stub; the platform's class also returns the event name and
     * arguments.
     */
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

}
