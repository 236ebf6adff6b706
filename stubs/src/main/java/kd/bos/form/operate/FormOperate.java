// Stand-in for the Kingdee Cosmic platform: an operation of a form (save, delete, new, refresh, close and the like).
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;
    private final String type;

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
