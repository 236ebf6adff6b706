// Stand-in for the Kingdee Cosmic platform: the edit control of a multi-select basic-data field; click() opens its lookup list (F7).
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class MulBasedataEdit extends BasedataEdit {

    public void click() {
        ((FormView) getView()).lookup(getKey());
    }
}
