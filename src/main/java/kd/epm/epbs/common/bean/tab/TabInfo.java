/*
 * Serializable state of one dynamic tab: the key and localized title never change, while the
 * selected flag and the page data of type T can be changed. TabManager.selectTabInfo sets the flag
 * on tabs with a matching key and clears it on all others.
 */
package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 动态标签页：标识、标题、是否选中与页上的数据
 */
public class TabInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    private final LocaleString name;

    private boolean selected;

    private T data;

    public TabInfo(String tabKey, LocaleString name) {
        this.tabKey = tabKey;
        this.name = name;
    }

    public String getTabKey() {
        return tabKey;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
