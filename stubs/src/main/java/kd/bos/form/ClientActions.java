// Stand-in for the Kingdee Cosmic platform: builders of the actions sent to the browser.
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
