// Stand-in for the Kingdee Cosmic platform: hears "select all rows" of a list.
package kd.bos.list.events;

public interface ListRowSelectAllListener {
    void listRowSelectAll(ListRowSelectAllEvent e);
}
