/*
 * Form tool for reading and clearing the shared caches by key. Clicking clear, query or
 * clearappcache always first needs a cache type on the form. The cache type picks either the
 * common or the temporary global cache. The clear button then drops the whole cache, a key prefix
 * or a single key. The query button writes the cached value, or a localized "no content" text,
 * into the cachevalue field.
 */
package kd.epm.epbs.formplugin.tools;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.CacheTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Title: EpbsClearCacheFormPlugin  EpbsCateCache工具表单插件
 */
public class EpbsClearCacheFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("clear","query","clearappcache");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cache type is checked before the button is looked at, so even clearappcache, which
        // ignores the chosen cache, fails here with a NullPointerException when no type is picked.
        String key = ((Control) evt.getSource()).getKey();
        Object cacheType = this.getModel().getValue("cachetype");
        Objects.requireNonNull(cacheType,ResManager.loadKDString("请选择'缓存类型'。","EpbsClearCacheFormPlugin_1","epm-epbs-formplugin",new Object[0]));

        ICache cache;
        // Only a case-insensitive match on the CommonCache enum name selects the common cache; any
        // other type value falls through to the temporary cache.
        if(CacheTypeEnum.CommonCache.name().equalsIgnoreCase(cacheType.toString())){
            cache = GlobalCacheServiceHelper.getCommonCache();
        }else {
            cache = GlobalCacheServiceHelper.getTemporaryCache();
        }

        if("clear".equals(key)){
            String cacheKey = (String) this.getModel().getValue("cachekey");
            // A blank key clears the entire chosen cache rather than nothing.
            if(StringUtils.isEmpty(cacheKey)){
                cache.invalidateAll();
            }else{
                // A trailing asterisk turns the key into a prefix: "dim_*" invalidates every key
                // starting with "dim_", while "dim_" alone invalidates only that exact key.
                if(cacheKey.endsWith("*")){
                    cache.invalidateStartsWithKey(cacheKey.substring(0,cacheKey.length()-1));
                }else{
                    cache.invalidateByKey(cacheKey);
                }
            }
        }

        if("query".equals(key)){
            Object cacheKey = this.getModel().getValue("cachekey");
            // Both a null and an empty key are rejected with the same message, the null case by
            // requireNonNull and the empty case by KDBizException.
            Objects.requireNonNull(cacheKey,ResManager.loadKDString("请填写'缓存key值'。","EpbsClearCacheFormPlugin_2","epm-epbs-formplugin",new Object[0]));
            if(StringUtils.isEmpty(cacheKey.toString())){
                throw new KDBizException(ResManager.loadKDString("请填写'缓存key值'。","EpbsClearCacheFormPlugin_2","epm-epbs-formplugin",new Object[0]));
            }

            Object value = cache.getIfPresent(cacheKey.toString());
            // getIfPresent returns null for a missing key, and the field then shows a placeholder
            // text instead of staying blank.
            if(value == null){
                this.getModel().setValue("cachevalue", ResManager.loadKDString("无缓存内容。","EpbsClearCacheFormPlugin_3","epm-epbs-formplugin",new Object[0]));
            }else{
                this.getModel().setValue("cachevalue", value);
            }
        }

        if("clearappcache".equals(key)){
        	AppCacheServiceHelper.clear();
        }
    }
}
