// Stand-in for the Kingdee Cosmic platform: an operation of a form: its key, type and options (the option "operatename" is the operation's name when the caller set one).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }
}
