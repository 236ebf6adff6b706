// Stand-in for the Kingdee Cosmic platform: the designer metadata of an entry grid; its items are the columns.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Container> {
    private boolean showSeq;

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", control.remove("items"));
        return control;
    }
}
