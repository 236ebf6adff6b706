/*
 * Keeps the ordered list of dynamic tabs in one tab container and turns that list into container
 * metadata. Tabs are added in order, looked up and selected by key, and removed by key or all at
 * once; createTabAp then emits one tab page per tab, in list order.
 */
package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * 一个标签容器的动态标签页：增删、选中，并生成容器的元数据
 */
public class TabManager<T extends TabInfo<?>> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 标签页可关闭的元数据 */
    public static final java.util.Map<String, Object> TAB_CLOSE = java.util.Collections.singletonMap("closable", Boolean.TRUE);

    private final List<T> tabs = new ArrayList<>();

    public List<T> getTabs() {
        return tabs;
    }

    public void addTabInfo(T tabInfo) {
        tabs.add(tabInfo);
    }

    public T getTabInfo(String tabKey) {
        // Returns the first tab with that key, or null when none matches; addTabInfo accepts
        // duplicate keys, and only the first of them is found.
        return tabs.stream().filter(t -> t.getTabKey().equals(tabKey)).findFirst().orElse(null);
    }

    public T getSelectedTabInfo() {
        return tabs.stream().filter(TabInfo::isSelected).findFirst().orElse(null);
    }

    public void selectTabInfo(String tabKey) {
        // Sets selected on every tab whose key equals tabKey and clears it on the rest; an unknown
        // key leaves no tab selected.
        tabs.forEach(t -> t.setSelected(t.getTabKey().equals(tabKey)));
    }

    /** 移除一页（选中的页被移除后无选中页） */
    public void releaseByKey(String tabKey) {
        tabs.removeIf(t -> t.getTabKey().equals(tabKey));
    }

    public void releaseAll() {
        tabs.clear();
    }

    /** 标签容器 key 的元数据：每个标签一页 */
    public TabAp createTabAp(String key) {
        TabAp tabAp = new TabAp();
        tabAp.setKey(key);
        for (T tab : tabs) {
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(tab.getName());
            tabAp.getItems().add(page);
        }
        return tabAp;
    }
}
