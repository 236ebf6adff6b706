// Stand-in for the Kingdee Cosmic platform: an operation that turns a record's status field (enable, disable).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {

    public StatusConvert(String operateKey, String type) {
        super(operateKey, type);
    }
}
