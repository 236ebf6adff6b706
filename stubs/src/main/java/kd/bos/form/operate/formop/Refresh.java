// Stand-in for the Kingdee Cosmic platform: the operation that reloads a form or list.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
    public Refresh(String key) {
        super(key, "refresh");
    }
}
