// Stand-in for the Kingdee Cosmic platform: the operation that deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String key, String entryKey) {
        super(key, "deleteentry");
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
