// Stand-in for the Kingdee Cosmic platform: hears the searches of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent e);
}
