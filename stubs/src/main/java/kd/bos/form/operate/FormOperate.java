// Stand-in for the Kingdee Cosmic platform: an operation of a form (save, delete, new, refresh, close and the like).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }

    /** the operation's name: the option "operatename" when the caller set one, else its key */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        String name = getOption().getVariableValue("operatename", null);
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getOperateKey() : name);
    }
}
