// Stand-in for the Kingdee Cosmic platform: a text field's control; a click on it goes to its click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private IDataModel model;
    private boolean draggable;
    private boolean droppable;

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
