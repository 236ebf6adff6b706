// Stand-in for the Kingdee Cosmic platform: a text field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private int editStyle;
    private String textBtnIcon;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setTextBtnIcon(String textBtnIcon) {
        this.textBtnIcon = textBtnIcon;
    }
}
