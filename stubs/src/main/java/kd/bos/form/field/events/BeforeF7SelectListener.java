// Stand-in for the Kingdee Cosmic platform: hears a basic-data field about to open its lookup list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
