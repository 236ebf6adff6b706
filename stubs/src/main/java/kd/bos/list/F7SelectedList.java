// Stand-in for the Kingdee Cosmic platform: the panel of selected items beside a lookup list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    /** Shows these items in place of those shown before. */
    public void addItems(List<ValueTextItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void removeAllItems() {
        items.clear();
    }

    /** The user removes an item (value) or all items (null) from the panel. */
    public void remove(String value) {
        items.removeIf(i -> value == null || value.equals(i.getValue()));
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public List<F7SelectedListRemoveListener> getRemoveListeners(boolean all) {
        return all ? removeAllListeners : removeListeners;
    }

    @Override
    public String shown() {
        return items.stream().map(ValueTextItem::getText).collect(Collectors.joining(", ", "[", "]"));
    }
}
