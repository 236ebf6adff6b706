/*
 * Reads entity metadata from EntityMetadataCache and builds insertion-ordered maps between
 * property names and database column aliases. getAllProperties walks only the top-level
 * properties. The alias maps come from collect, which descends into entry properties so that
 * header and entry fields share one map keyed by upper-case alias; the other two alias maps are
 * inversions of that one.
 */
package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
            // Only a DynamicProperty has a column. Other properties, and any null column, fall
            // back to the property name, so every top-level property gets an alias.
            String alias = property instanceof DynamicProperty ? ((DynamicProperty) property).getColumn() : property.getName();
            propertyToAlias.put(property.getName(), alias == null ? property.getName() : alias);
        }
        return propertyToAlias;
    }

    /** 属性名 -> 数据库字段名：表头与分录的字段 */
    public static Map<String, String> getPropertyToAlias(String entityNumber) {
        Map<String, String> propertyToAlias = new LinkedHashMap<>();
        // When a header property and an entry property share a name, the one collected later
        // overwrites the alias.
        getAliasToProperty(entityNumber).forEach((alias, property) -> propertyToAlias.put(property.getName(), alias));
        return propertyToAlias;
    }

    /** 数据库字段名（大写） -> 属性名 */
    public static Map<String, String> getAliasToPropertyName(String entityNumber) {
        Map<String, String> aliasToName = new LinkedHashMap<>();
        getAliasToProperty(entityNumber).forEach((alias, property) -> aliasToName.put(alias, property.getName()));
        return aliasToName;
    }

    /** 数据库字段名（大写） -> 属性：表头与分录的字段 */
    public static Map<String, IDataEntityProperty> getAliasToProperty(String entityNumber) {
        Map<String, IDataEntityProperty> aliasToProperty = new LinkedHashMap<>();
        collect(EntityMetadataCache.getDataEntityType(entityNumber), aliasToProperty);
        return aliasToProperty;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> aliasToProperty) {
        for (IDataEntityProperty property : type.getProperties()) {
            // Each property must be a DynamicProperty, or the cast throws ClassCastException.
            DynamicProperty p = (DynamicProperty) property;
            if (p.getItemType() != null && "entry".equals(p.getFieldType())) {
                collect(p.getItemType(), aliasToProperty);
            } else if (!"id".equals(p.getName()) || !aliasToProperty.containsKey("FID")) {
                aliasToProperty.put(p.getAlias().toUpperCase(Locale.ROOT), p);
            }
        }
    }
}
