/*
 * A page element that refers to one base-data record of a given entity. check requires an entity
 * number that resolves to metadata. setValue caches only the primary key, and getValue loads the
 * record again from that key on each call. checkEntity is shared with text elements.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础资料编辑元素：值为所引用实体的一条基础资料，缓存中只保存其主键.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    /**
     * Takes name before sign, unlike Element's constructor, and passes them on in Element's order.
     */
    public BaseEditElement(String name, String sign, String entityNumber) {
        super(sign, name);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public void check(IFormView view) {
        super.check(view);
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("动态页面元素%1$s未指定基础资料实体。", "BaseEditElement_0",
                    "epm-epbs-business", new Object[]{getSign()}));
        }
        // Runs after the sign and non-empty checks, so the metadata lookup only sees a non-empty
        // number.
        checkEntity(getSign(), entityNumber);
    }

    static void checkEntity(String sign, String entityNumber) {
        if (MetadataServiceHelper.getDataEntityType(entityNumber) == null) {
            throw new KDBizException(ResManager.loadKDString("动态页面元素%1$s引用的实体%2$s不存在。", "BaseEditElement_1",
                    "epm-epbs-business", new Object[]{sign, entityNumber}));
        }
    }

    @Override
    protected Control createControl() {
        return new BasedataEdit();
    }

    @Override
    public void setValue(IPageCache pageCache, Object value) {
        // A DynamicObject is reduced to its key; any other value, such as a raw id, is cached as
        // given, and null clears the cache.
        putCachedValue(pageCache, pkOf(value));
    }

    @Override
    public Object getValue(IPageCache pageCache) {
        Object pk = getCachedValue(pageCache);
        // Loads on every call, so changes made to the record after caching are visible.
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityNumber);
    }

    /**
     * Returns the primary key for a DynamicObject and the value unchanged otherwise, null
     * included.
     */
    protected static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
