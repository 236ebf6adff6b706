// Stand-in for the Kingdee Cosmic platform: a column of a list grid: its field and whether it is shown.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractListColumn implements IListColumn {
    private String listFieldKey;
    private int visible = 11;
    private boolean hyperlink;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /**
     * This and the next five setters ignore their argument in this stub, while the platform's list
     * column keeps each value.
     */
    public void setKey(String key) {
    }

    public void setFieldName(String fieldName) {
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setTextAlign(String textAlign) {
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible != 0;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }
}
