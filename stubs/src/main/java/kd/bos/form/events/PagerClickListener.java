// Stand-in for the Kingdee Cosmic platform: hears a list's page turns.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
