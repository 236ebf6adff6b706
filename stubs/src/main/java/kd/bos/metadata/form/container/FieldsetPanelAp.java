// Stand-in for the Kingdee Cosmic platform: a field-set panel in the designer's metadata; at run time a container of its items' controls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Container> {
    private int grow;

    public void setGrow(int grow) {
        this.grow = grow;
    }
}
