package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据
 */
public class MetadataUtil {

    /** 实体的全部属性（含分录）及其字段名，按元数据顺序 */
    public static Map<String, String> getAllProperties(String entityNumber) {
        Map<String, String> propertyToAlias = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            String alias = property instanceof DynamicProperty ? ((DynamicProperty) property).getColumn() : property.getName();
            propertyToAlias.put(property.getName(), alias == null ? property.getName() : alias);
        }
        return propertyToAlias;
    }
}
