// Stand-in for the Kingdee Cosmic platform: opens a bill form, for a record when pkId is set.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * This stub ignores the status, unlike the platform, which opens the bill in the status given.
     */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
