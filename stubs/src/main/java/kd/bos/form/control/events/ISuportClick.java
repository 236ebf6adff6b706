// Stand-in for the Kingdee Cosmic platform: a control whose clicks plug-ins can hear.
package kd.bos.form.control.events;

public interface ISuportClick {

    void addClickListener(ClickListener listener);
}
