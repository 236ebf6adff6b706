// Stand-in for the Kingdee Cosmic platform: hears a basic-data field filled from its lookup list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
