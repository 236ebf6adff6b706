// Stand-in for the Kingdee Cosmic platform: a plug-in that hears clicks on an entry grid's cells.
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent event) {
    }

    default void cellDoubleClick(CellClickEvent event) {
    }
}
