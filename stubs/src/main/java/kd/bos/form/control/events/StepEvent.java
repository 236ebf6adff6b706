// Stand-in for the Kingdee Cosmic platform: the user clicked a step of a wizard (its index from 0).
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {
    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
