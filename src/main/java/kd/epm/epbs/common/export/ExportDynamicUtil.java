/*
 * Serializes the main and referenced data objects into an ordered JSON document, stores its UTF-8
 * bytes as a temporary file and opens that file's URL in the given view. Control runs from export
 * to toJson over each array, then to toJson for each object, which recurses into entry
 * collections.
 */
package kd.epm.epbs.common.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;

/**
 * 数据导出为 .dts 文件（JSON：main 为主数据，refs 为引用数据，各行带实体编码 entity，基础资料存主键，分录存行数组），经文件服务下载
 */
public class ExportDynamicUtil {

    public static void export(ExportDynamicParamVo vo) {
        // The true flag keeps keys in insertion order, so "main" comes before "refs" and each row
        // lists its properties in metadata order.
        JSONObject dts = new JSONObject(true);
        // Main objects get no primary key filter, so none of them is ever skipped.
        dts.put("main", toJson(vo.getMainObjects(), vo.getIgnoreFields(), null));
        dts.put("refs", toJson(vo.getRefObjects(), vo.getIgnoreFields(), vo.getIgnorePks()));
        // Writes dates with fastjson's default date format instead of as epoch numbers.
        byte[] bytes = com.alibaba.fastjson.JSON.toJSONString(dts, SerializerFeature.WriteDateUseDateFormat).getBytes(StandardCharsets.UTF_8);
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            // The last argument, 30 * 60 = 1800, is the cache lifetime of the temporary file.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(vo.getFileName(), input, 30 * 60);
            vo.getView().openUrl(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static JSONArray toJson(DynamicObject[] objects, Set<String> ignoreFields, Set<String> ignorePks) {
        JSONArray rows = new JSONArray();
        if (objects == null) {
            return rows;
        }
        for (DynamicObject object : objects) {
            String entity = object.getDataEntityType().getName();
            // For example, a referenced epbs_dimension row with key 123 is left out when ignorePks
            // holds "epbs_dimension_123".
            if (ignorePks != null && ignorePks.contains(entity + "_" + object.getPkValue())) {
                continue;
            }
            JSONObject row = toJson(object, ignoreFields);
            // Written after the properties, so a property named "entity" is replaced by the entity
            // name.
            row.put("entity", entity);
            rows.add(row);
        }
        return rows;
    }

    private static JSONObject toJson(DynamicObject object, Set<String> ignoreFields) {
        JSONObject row = new JSONObject(true);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreFields != null && ignoreFields.contains(name)) {
                continue;
            }
            Object value = object.get(name);
            // Entry rows recurse without getting an "entity" key.
            if (value instanceof DynamicObjectCollection) {
                JSONArray entries = new JSONArray();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    entries.add(toJson(entry, ignoreFields));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                // References to other data objects are exported as their primary key only.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                // Multilingual text keeps only the value for the current language.
                value = ((LocaleString) value).getLocaleValue();
            }
            row.put(name, value);
        }
        return row;
    }
}
