// Stand-in for the Kingdee Cosmic platform: the save-and-new operation.
package kd.bos.entity.operate;

public class SaveAndNew extends Save {
    public SaveAndNew(String operateKey) {
        super(operateKey);
    }
}
