// Stand-in for the Kingdee Cosmic platform: a text field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class TextField extends Field {
    private int editStyle;
    private String textBtnIcon;
    private EntityMetadata entityMetadata;

    public void setMaxLength(int maxLength) {
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setTextBtnIcon(String textBtnIcon) {
        this.textBtnIcon = textBtnIcon;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
