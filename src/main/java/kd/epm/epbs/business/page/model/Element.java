/*
 * Base of every dynamic-page element. It holds the sign, used as control key and cache key, and a
 * display name. It checks the sign, builds the element's control and keeps its value in the page
 * cache. Subclasses supply createControl and may override check, setValue and getValue, reusing
 * putCachedValue and getCachedValue for storage.
 */
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 动态页面上的一个元素：标识（字段/控件key）、名称，其值缓存在页面缓存中.
 */
public abstract class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String VALUE_CACHE_KEY_PREFIX = "page_element_value_";

    private final String sign;

    private final String name;

    // 控件样式回调，不随页面序列化
    private transient Consumer<ControlAp> customStyle;

    protected Element(String sign, String name) {
        this.sign = sign;
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setCustomStyle(Consumer<ControlAp> customStyle) {
        this.customStyle = customStyle;
    }

    /**
     * Subclasses call this first; an empty sign fails with the name in the message, or empty text
     * when the name is null.
     */
    public void check(IFormView view) {
        if (StringUtils.isEmpty(sign)) {
            throw new KDBizException(ResManager.loadKDString("动态页面元素%1$s的标识不能为空。", "Element_0",
                    "epm-epbs-business", new Object[]{name == null ? "" : name}));
        }
    }

    /**
     * Builds a new control on each call, keyed by the sign and bound to the view.
     */
    public Control getControl(IFormView view) {
        Control control = createControl();
        control.setKey(sign);
        control.setView(view);
        return control;
    }

    protected abstract Control createControl();

    public void setValue(IPageCache pageCache, Object value) {
        putCachedValue(pageCache, value);
    }

    public Object getValue(IPageCache pageCache) {
        return getCachedValue(pageCache);
    }

    /**
     * With sign amount the key is page_element_value_amount, so two elements with the same sign
     * share one cached value.
     */
    protected String getValueCacheKey() {
        return VALUE_CACHE_KEY_PREFIX + sign;
    }

    /**
     * Null removes the entry rather than storing it; other values must be Serializable and are
     * stored in serialized form.
     */
    protected void putCachedValue(IPageCache pageCache, Object value) {
        if (value == null) {
            pageCache.remove(getValueCacheKey());
            return;
        }
        if (!(value instanceof Serializable)) {
            throw new KDBizException(ResManager.loadKDString("动态页面元素%1$s的值无法缓存：%2$s。", "Element_1",
                    "epm-epbs-business", new Object[]{sign, value.getClass().getName()}));
        }
        pageCache.put(getValueCacheKey(), ObjectSerialUtil.toByteSerialized(value));
    }

    protected Object getCachedValue(IPageCache pageCache) {
        String cached = pageCache.get(getValueCacheKey());
        // A missing or empty entry reads back as null, matching what a null put leaves.
        return StringUtils.isEmpty(cached) ? null : ObjectSerialUtil.deSerializedBytes(cached);
    }
}
