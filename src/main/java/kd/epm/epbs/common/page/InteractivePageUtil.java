/*
 * Tracks child pages in a parent's page cache so that the parent can find them later. The page
 * pool maps page id to form id and is stored as one JSON string. Every change reads the whole map,
 * edits it and writes it back. getView resolves a form id to an open view, first through the
 * parent and then through the pool. invokeCustomEvent uses getView to run each plugin's custom
 * event on that view.
 */
package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.util.EpbsOperationResult;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 页面交互：子页面的页面标识登记在父页面缓存的页面池（页面标识 → 表单）中，以便向其发送消息
 */
public class InteractivePageUtil {

    private static final String PAGE_POOL = "pagePool";

    public static String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, false);
    }

    /**
     * 为表单生成页面标识并登记到页面池
     *
     * @param isDistinct 是否先移除该表单已登记的页面（同一表单只保留最新打开的页面）
     */
    public static String getPageIdAndCache(IPageCache pageCache, String formId, boolean isDistinct) {
        // The page id is the form id followed by ten random letters and digits, so pages of the
        // same form get different ids.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        Map<String, String> map = getPagePool(pageCache);
        if (isDistinct) {
            map.entrySet().removeIf(p -> Objects.equals(formId, p.getValue()));
        }
        map.put(pageId, formId);
        // Writing back is required because getPagePool returns a fresh map, not the cached one.
        pageCache.put(PAGE_POOL, SerializationUtils.toJsonString(map));
        return pageId;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getPagePool(IPageCache pageCache) {
        String cache = pageCache.get(PAGE_POOL);
        Map<String, String> map = new HashMap<>();
        // A missing cache entry yields an empty map.
        if (cache != null) {
            map.putAll((Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class));
        }
        return map;
    }

    /**
     * 表单 formId 的页面：父页面是该表单时为父页面，否则为本页面页面池中登记的该表单页面
     */
    public static IFormView getView(IFormView view, String formId) {
        IFormView parent = view.getParentView();
        if (parent != null && Objects.equals(formId, parent.getEntityId())) {
            return parent;
        }
        IFormView target = null;
        // Pool entries whose page is no longer open are skipped. If several open pages match, the
        // one iterated last is returned, and HashMap iteration order is not defined.
        for (Map.Entry<String, String> entry : getPagePool(view.getPageCache()).entrySet()) {
            if (Objects.equals(formId, entry.getValue()) && view.getView(entry.getKey()) != null) {
                target = view.getView(entry.getKey());
            }
        }
        return target;
    }

    /**
     * 触发表单 formId 页面的自定义事件 eventName：结果为各插件是否处理成功，插件的业务异常提示在本页面
     */
    public static EpbsOperationResult<Collection<Boolean>> invokeCustomEvent(IFormView view, String formId, String eventName, Collection<String> args) {
        EpbsOperationResult<Collection<Boolean>> result = new EpbsOperationResult<>();
        IFormView target = getView(view, formId);
        if (target == null) {
            result.setSuccess(false);
            return result;
        }
        List<Boolean> flags = new ArrayList<>();
        // All args are joined with commas into the single parameter string that the plugins
        // receive.
        CustomEventArgs e = new CustomEventArgs(target, eventName, eventName, String.join(",", args));
        for (IFormPlugin plugin : target.getService(FormViewPluginProxy.class).getPlugIns()) {
            try {
                plugin.customEvent(e);
                flags.add(Boolean.TRUE);
            } catch (KDBizException ex) {
                flags.add(Boolean.FALSE);
                view.showTipNotification(ex.getMessage());
            }
        }
        // Success only when no plugin failed. With no plugins the flag list is empty and the
        // result counts as successful.
        result.setSuccess(!flags.contains(Boolean.FALSE));
        result.setData(flags);
        return result;
    }
}
