/*
 * A multi-select base-data element. Its cached value is a list of primary keys, and its read value
 * is the list of records those keys load. It reuses the entity check and key extraction of its
 * parent.
 */
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多选基础资料编辑元素：值为基础资料列表，缓存中保存主键列表.
 */
public class MultiBaseEditElement extends BaseEditElement {

    private static final long serialVersionUID = 1L;

    // 多选基础资料分录行中引用基础资料的属性
    private static final String BASEDATA_ID = "fbasedataid";

    public MultiBaseEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    @Override
    public void setValue(IPageCache pageCache, Object value) {
        if (value == null) {
            putCachedValue(pageCache, null);
            return;
        }
        // Accepts a collection, an array or a single item, treating the last as a list of one.
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Collections.singletonList(value);
        }
        ArrayList<Object> pks = new ArrayList<>(items.size());
        for (Object item : items) {
            // Rows of a multi-select entry carry the record under fbasedataid, so they are
            // unwrapped first; a row pointing at record 7 plus a plain key 8 caches [7, 8].
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(BASEDATA_ID)) {
                item = ((DynamicObject) item).get(BASEDATA_ID);
            }
            Object pk = pkOf(item);
            // Null keys are dropped, so an empty input caches an empty list rather than clearing
            // the value.
            if (pk != null) {
                pks.add(pk);
            }
        }
        putCachedValue(pageCache, pks);
    }

    @Override
    public Object getValue(IPageCache pageCache) {
        List<?> pks = (List<?>) getCachedValue(pageCache);
        if (pks == null) {
            return null;
        }
        List<DynamicObject> result = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            // One load per key, and keys whose record no longer exists are left out of the result.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, getEntityNumber());
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
}
