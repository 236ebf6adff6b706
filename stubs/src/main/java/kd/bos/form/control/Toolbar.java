// Stand-in for the Kingdee Cosmic platform: a toolbar and the plug-ins that hear its item clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control implements ISuportClick {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    @Override
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
