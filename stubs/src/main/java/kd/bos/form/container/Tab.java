// Stand-in for the Kingdee Cosmic platform: a tab container and the plug-ins that hear a page being selected or its header clicked.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private String currentTab;

    /** the pages, as the metadata names them ("Tab:page1,page2") */
    public void setPages(String... pageKeys) {
        for (String pageKey : pageKeys) {
            Control page = new Control();
            page.setKey(pageKey);
            items.add(page);
        }
    }

    public List<Control> getItems() {
        return items;
    }

    /** the page shown: the first until another is selected */
    public String getCurrentTab() {
        return currentTab != null ? currentTab : items.isEmpty() ? null : items.get(0).getKey();
    }

    /** the page the user selected */
    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    /** Shows a page; the client then tells the plug-ins that it was selected. */
    public void activeTab(String pageKey) {
        currentTab = pageKey;
        getView().updateControlMetadata(getKey(), java.util.Collections.singletonMap("currenttab", pageKey));
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, pageKey)));
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<TabSelectListener> getListeners() {
        return listeners;
    }

    /** Listeners of the tab's page headers, clicked as items. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
