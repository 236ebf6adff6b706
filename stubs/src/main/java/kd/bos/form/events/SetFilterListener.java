// Stand-in for the Kingdee Cosmic platform: hears a list asking for filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
