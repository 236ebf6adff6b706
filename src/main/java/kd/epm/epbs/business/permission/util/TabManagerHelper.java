/*
 * Keeps the second-level tabs of the data role editor in an IPageCache, one serialized TabManager
 * per left-tree node and first-level tab. Each instance method reads the manager from the cache,
 * changes it and writes it back, so no manager is held on the instance and each call sees earlier
 * changes only through the cache. The two selectTab overloads store the selection before filling
 * the form and switching the Tab control, and remove drops every manager of a node by key prefix.
 */
package kd.epm.epbs.business.permission.util;

import java.util.function.Supplier;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据角色编辑界面的二级页签：按左树节点与一级页签（权限类型）存于编辑界面的页面缓存，键为 节点id + 一级页签
 */
public class TabManagerHelper<T> {

    /**
     * Node id used as the prefix of every cache key this instance touches.
     */
    private final String bizModelId;

    private TabManagerHelper(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public static <T> TabManagerHelper<T> getInstance(IPageCache cache, String bizModelId) {
        return new TabManagerHelper<>(bizModelId);
    }

    public static String cacheKey(Object bizModelId, String tabGroupKey) {
        // Plain concatenation, so node 100 and "tab_dimension" give "100tab_dimension".
        return bizModelId + tabGroupKey;
    }

    @SuppressWarnings("unchecked")
    public TabManager<TabInfo<T>> getTabManager(IPageCache cache, String tabGroupKey) {
        String serial = cache.get(cacheKey(bizModelId, tabGroupKey));
        // A missing or empty entry yields a new empty manager, so callers always receive one; the
        // cast is unchecked because the serialized form carries no type argument.
        return StringUtils.isEmpty(serial) ? new TabManager<>() : (TabManager<TabInfo<T>>) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public void putTabManager(IPageCache cache, String tabGroupKey, TabManager<TabInfo<T>> tabManager) {
        cache.put(cacheKey(bizModelId, tabGroupKey), ObjectSerialUtil.toByteSerialized(tabManager));
    }

    /** 当前选中的页签数据交给 consumer 更新（如取回分录的行）后存回缓存 */
    public void cacheByTabGroupKey(IPageCache cache, String tabGroupKey, Consumer<T> consumer) {
        TabManager<TabInfo<T>> tabManager = getTabManager(cache, tabGroupKey);
        TabInfo<T> selected = tabManager.getSelectedTabInfo();
        // With no selected tab the consumer is not called and the cache is not written.
        if (selected != null) {
            consumer.accept(selected.getData());
            // The manager is a fresh deserialized copy, so the consumer's changes reach the cache
            // only through this write.
            putTabManager(cache, tabGroupKey, tabManager);
        }
    }

    /** 选中已选中的页签（无则第一个），填充其数据并显示 */
    public void selectTab(IPageCache cache, String tabGroupKey, Consumer<T> fill, Supplier<Tab> tab) {
        TabManager<TabInfo<T>> tabManager = getTabManager(cache, tabGroupKey);
        TabInfo<T> selected = tabManager.getSelectedTabInfo();
        // Falls back to the first tab; an empty manager leaves the form and cache unchanged.
        if (selected == null && !tabManager.getTabs().isEmpty()) {
            selected = tabManager.getTabs().get(0);
        }
        if (selected != null) {
            selectTab(cache, tabGroupKey, selected.getTabKey(), fill, tab);
        }
    }

    /** 选中页签 tabKey，填充其数据并显示 */
    public void selectTab(IPageCache cache, String tabGroupKey, String tabKey, Consumer<T> fill, Supplier<Tab> tab) {
        TabManager<TabInfo<T>> tabManager = getTabManager(cache, tabGroupKey);
        TabInfo<T> tabInfo = tabManager.getTabInfo(tabKey);
        // An unknown tab key changes nothing and fill is not called.
        if (tabInfo == null) {
            return;
        }
        tabManager.selectTabInfo(tabKey);
        // Selection is saved before filling, so code run by fill reads the new selection from the
        // cache.
        putTabManager(cache, tabGroupKey, tabManager);
        fill.accept(tabInfo.getData());
        Tab control = tab.get();
        // Activates the control only when it shows a different tab.
        if (!StringUtils.equals(tabKey, control.getCurrentTab())) {
            control.activeTab(tabKey);
        }
    }

    /** 加一个授权分组的页签 */
    @SuppressWarnings("unchecked")
    public void addTab(IPageCache cache, String tabGroupKey, boolean select, TabManagerBean bean) {
        TabManager<TabInfo<T>> tabManager = getTabManager(cache, tabGroupKey);
        TabInfo<T> tabInfo = new TabInfo<>(bean.getTabKey(), new LocaleString(bean.getName()));
        tabInfo.setData((T) bean);
        tabManager.addTabInfo(tabInfo);
        // When select is false, the manager's existing selection stays.
        if (select) {
            tabManager.selectTabInfo(tabInfo.getTabKey());
        }
        putTabManager(cache, tabGroupKey, tabManager);
    }

    /** 去掉一个页签 */
    public void clear(IPageCache cache, String tabGroupKey, String tabKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(cache, tabGroupKey);
        tabManager.releaseByKey(tabKey);
        putTabManager(cache, tabGroupKey, tabManager);
    }

    /** 去掉左树节点的全部页签 */
    public static void remove(IPageCache cache, String bizModelId) {
        // Removes every key starting with node id plus "tab_", matching cacheKey for all three
        // first-level tab keys, which each begin with "tab_".
        cache.getAll().keySet().stream().filter(k -> k.startsWith(bizModelId + "tab_")).forEach(cache::remove);
    }
}
