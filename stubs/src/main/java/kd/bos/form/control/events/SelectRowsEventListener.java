// Stand-in for the Kingdee Cosmic platform: hears changes of a grid's selected rows.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
