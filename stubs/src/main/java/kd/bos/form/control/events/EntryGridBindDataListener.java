// Stand-in for the Kingdee Cosmic platform: hears an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
