// Stand-in for the Kingdee Cosmic platform: an operation of a form (save, delete, new, refresh, close and the like).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
