// Stand-in for the Kingdee Cosmic platform: the user starts a chat on a list row; a plug-in may cancel it.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {
    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
