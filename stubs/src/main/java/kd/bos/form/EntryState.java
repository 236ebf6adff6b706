// Stand-in for the Kingdee Cosmic platform: the client state of an entry grid: the rows the user selected.
package kd.bos.form;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
