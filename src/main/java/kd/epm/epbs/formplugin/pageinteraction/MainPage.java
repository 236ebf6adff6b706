/*
 * Coordinates messages from the main page. A "pagePool" JSON map in the main page's cache maps
 * generated page ids to form ids; getPageIdAndCache adds entries, and disPatchMsg walks the pool
 * to deliver a CommandParam to the InteractivePage plugins of each matching open page. After each
 * target is handled, its pending actions are pushed with sendFormAction. SubPage sends its
 * messages here through the parent view.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;

import org.apache.commons.lang.RandomStringUtils;

public interface MainPage extends InteractivePage {

    /**
     * As an interface field this is implicitly public static final, shared by all implementations.
     */
    public static Log logger = LogFactory.getLog(MainPage.class);

    default void disPatchMsg(IFormView curview, CommandParam com) {
        if (curview == null) {
            return;
        }
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        if (curproxy == null) {
            return;
        }
        // Same selection as DynamicPage.getPageCache: the last AbstractFormPlugin's cache is used,
        // and the method returns quietly when there is none.
        IPageCache pageCache = null;
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                pageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }
        if (pageCache == null) {
            return;
        }
        Map<String, String> map = getPagePool(pageCache);
        // The current page is added only to this local map, not to the stored pool, so the main
        // page can receive its own broadcast.
        map.put(curview.getPageId(), curview.getFormShowParameter().getFormId());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Pool values are form ids, so every page of the sender's form is skipped, not only
            // the page that sent the message.
            if (entry.getValue().equals(com.getSender())) {
                continue;
            }
            // An empty receiver broadcasts to every non-sender form. Otherwise only pages of that
            // form id are served; for example, with the pool {p1:formA, p2:formB} and receiver
            // formA, only p1 is served.
            if (StringUtils.isNotEmpty(com.getReceiver()) && !com.getReceiver().equals(entry.getValue())) {
                continue;
            }
            // Pool entries for pages that are no longer open have no view and are skipped.
            IFormView cv = curview.getView(entry.getKey());
            if (cv == null) {
                continue;
            }
            if (!com.addCompletedReceiver(cv.getPageId())) {
                continue;
            }
            FormViewPluginProxy proxy = cv.getService(FormViewPluginProxy.class);
            // The listener register comes from the main page's cache, not the target's, and is
            // read again for each target.
            PageListenerRegister re = getListener(pageCache);
            proxy.getPlugIns().forEach(e -> {
                if (InteractivePage.class.isAssignableFrom(e.getClass())) {
                    // Module mode requires the triple (param 0, param 1, operation) to have been
                    // registered with addListener. It then calls the method named after the
                    // operation with param 2 as its only argument.
                    if (com.isModule()) {
                        // params: page, control key, argument of the operation method
                        if (re.check(com.getParam().get(0).toString(), com.getParam().get(1).toString(), com.getOperation())) {
                            try {
                                // getDeclaredMethod finds only methods declared on the plugin's
                                // exact class, with a parameter type equal to the argument's
                                // runtime class. Inherited methods and supertype parameters are
                                // not matched, and non-public methods fail with
                                // IllegalAccessException.
                                Method method = e.getClass().getDeclaredMethod(com.getOperation(), com.getParam().get(2).getClass());
                                method.invoke(e, com.getParam().get(2));
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {

                                // Failures, including exceptions thrown inside the invoked method,
                                // are only logged at info level and delivery continues.
                                logger.info(ex.getMessage());
                            }
                        }
                    } else if (com.isReFlect()) {
                        try {
                            Class[] classes = new Class[com.getParam().size()];
                            for (int i = 0; i < com.getParam().size(); i++) {
                                classes[i] = com.getParam().get(i).getClass();
                            }
                            Method method = e.getClass().getDeclaredMethod(com.getOperation(), classes);
                            method.invoke(e, com.getParam().toArray());
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                            logger.info(ex.getMessage());
                        }
                    } else {
                        // dealMsg always runs before afterDealMsg on the same plugin.
                        InteractivePage.class.cast(e).dealMsg(com);
                        InteractivePage.class.cast(e).afterDealMsg(com);
                    }
                }
                // Applies to any plugin implementing ISupportPageCacheProxy, whether or not it is
                // an InteractivePage, and assumes such plugins extend AbstractFormPlugin.
                if (ISupportPageCacheProxy.class.isAssignableFrom(e.getClass())) {
                    AbstractFormPlugin.class.cast(e).destory();
                }
            });
            // Pushes the target view's pending actions through the current view after each target.
            curview.sendFormAction(cv);
        }
    }

    @Override
    default void sendMsg(IFormView curview, CommandParam com) {
        this.disPatchMsg(curview, com);
    }

    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, false);
    }

    /**
     * The page id is the form id followed by 10 random alphanumerics, and is not checked against
     * existing keys. With isDistinct, earlier entries for the same form id are removed first,
     * leaving one entry per form. disPatchMsg looks views up by these keys, so the returned id
     * must be the id the shown page actually uses.
     */
    default String getPageIdAndCache(IPageCache pageCache, String formId, boolean isDistinct) {
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
            if (isDistinct) {
                map.entrySet().removeIf(p -> Objects.equals(formId, p.getValue()));
            }
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        return pageId;
    }

    /**
     * Returns an empty map when no pool is cached; edits to the result are not saved back.
     */
    default Map<String, String> getPagePool(IPageCache pageCache) {
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
        }
        return map;
    }

}
