// Stand-in for the Kingdee Cosmic platform: hears removals from a selected-items panel.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
