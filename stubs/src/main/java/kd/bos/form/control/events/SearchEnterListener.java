// Stand-in for the Kingdee Cosmic platform: hears text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
