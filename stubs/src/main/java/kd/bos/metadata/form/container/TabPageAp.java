// Stand-in for the Kingdee Cosmic platform: a page of a tab container in the designer's metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<TabPageAp> {
}
