// Stand-in for the Kingdee Cosmic platform: the user turns a list's page.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    public PagerClickEvent(Object source) {
        super(source);
    }
}
