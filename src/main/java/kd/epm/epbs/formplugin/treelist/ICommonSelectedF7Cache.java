/*
 * Page-cache helpers that store a selection under the single key "LIST_MEMBER_CACHE_SELECT" as a
 * Base64-serialized string. Writing null, an empty collection or an empty map removes the key
 * instead. Reading deserializes the string when present and otherwise falls back to an optional
 * supplier. buildSelectedMember turns DynamicObject, Row or ListSelectedRow elements into an id,
 * number and name triple for a callback.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.function.ThreeConsumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface ICommonSelectedF7Cache<T> {

    /**
     * 缓存选中数据，为空时清除缓存
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache, T selectedIds) {
        // A non-empty collection or map, or any other non-null object, is stored; null and empty
        // containers remove the key instead, so reads then see nothing cached.
        if (selectedIds != null && !((selectedIds instanceof Collection) && ((Collection) selectedIds).isEmpty())
                && !((selectedIds instanceof Map) && ((Map) selectedIds).isEmpty())
        ) {
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(selectedIds));
        } else {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        }
    }

    /**
     * 获取缓存
     */
    default T getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        return getSelectedIdsFromCacheWithDefault(pageCache, null);
    }

    /**
     * 获取缓存，无缓存时取supplier的默认值
     */
    default T getSelectedIdsFromCacheWithDefault(@NotNull IPageCache pageCache, Supplier<T> supplier) {
        T selectMembers = null;
        String cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        // A missing or empty string leaves the result null, and only then is the supplier used;
        // with no supplier the caller gets null.
        if (StringUtils.isNotEmpty(cacheStr)) {
            selectMembers = (T) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        if (selectMembers == null && supplier != null) {
            selectMembers = supplier.get();
        }
        return selectMembers;
    }

    /**
     * 取出DynamicObject、Row、ListSelectedRow的id、编码、名称交给consumer
     */
    default void buildSelectedMember(Collection<?> dynamicObjects, ThreeConsumer<Long, String, String> consumer) {

        for (Object object : dynamicObjects) {
            Long pk;
            String number;
            String name;
            if (object instanceof DynamicObject) {
                pk = ((DynamicObject) object).getLong("id");
                number = ((DynamicObject) object).getString("number");
                name = ((DynamicObject) object).getString("name");
            } else if (object instanceof Row) {
                pk = ((Row) object).getLong("id");
                number = ((Row) object).getString("number");
                name = ((Row) object).getString("name");
            } else if (object instanceof ListSelectedRow) {
                number = ((ListSelectedRow) object).getNumber();
                // The primary key must be a Long, since this cast fails for any other key type.
                pk = ((Long) ((ListSelectedRow) object).getPrimaryKeyValue());
                name = ((ListSelectedRow) object).getName();
            }else{
                // Any other element type stops the loop here, after the earlier elements have
                // already been passed to the consumer.
                throw new IllegalStateException();
            }
            consumer.accept(pk, number, name);
        }
    }
}
