// Stand-in for the Kingdee Cosmic platform: the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    /** the button's value the client answers with */
    public int getValue() {
        return value;
    }
}
