// Stand-in for the Kingdee Cosmic platform: the Padding of a control's style in the designer metadata.
package kd.bos.metadata.form;

public class Padding {
    private String top;
    private String right;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
