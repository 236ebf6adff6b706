// Stand-in for the Kingdee Cosmic platform: the designer metadata of a group of entry-grid columns.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Container> {
}
