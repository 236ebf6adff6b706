// Stand-in for the Kingdee Cosmic platform: a control whose clicks plug-ins can hear (a button's clicks, a toolbar's item clicks).
package kd.bos.form.control.events;

public interface ISuportClick {

    /** a control that has no clicks of its own (a toolbar) hears none */
    default void addClickListener(ClickListener listener) {
    }

    /** a control that has no items (a button) hears no item clicks */
    default void addItemClickListener(ItemClickListener listener) {
    }
}
