// Stand-in for the Kingdee Cosmic platform: hears tab pages being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent tabSelectEvent);
}
