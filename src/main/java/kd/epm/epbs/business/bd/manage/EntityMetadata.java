/*
 * Wraps the cached metadata of one entity and resolves a field, or one reference level such as
 * group.name, to its display name and its combo items serialized as JSON. getConversionItems
 * parses that JSON back into a value-to-text map, which ManageHelper uses to show readable values
 * in grids.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 实体元数据：按字段（可带引用路径，如 group.name）取其名称、显示名与取值转换
 */
public class EntityMetadata {

    private final MainEntityType entityType;

    public EntityMetadata(String entityNumber) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** 一个可选入的字段 */
    public static class RefFieldProp {

        private final String name;

        private final String displayName;

        private final String conversion;

        RefFieldProp(String name, String displayName, String conversion) {
            this.name = name;
            this.displayName = displayName;
            this.conversion = conversion;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        /** 下拉字段的取值转换（值 -&gt; 显示文本，JSON）；其他字段为空 */
        public String getConversion() {
            return conversion;
        }
    }

    /**
     * @param refProp 字段名，引用字段的属性写作 字段.属性
     * @return 实体没有该字段时为 null
     */
    public RefFieldProp getRefFieldProp(String refProp) {
        // The split limit of 2 keeps everything after the first dot as one property name, so
        // "a.b.c" looks up "b.c" on the referenced entity rather than walking two levels.
        String[] path = refProp.split("\\.", 2);
        DynamicProperty p = entityType.getProperty(path[0]);
        // Unknown fields and collection properties such as entries both yield null, so callers
        // treat them alike as absent.
        if (p == null || p.isCollection()) {
            return null;
        }
        String displayName = p.getDisplayName().getLocaleValue();
        if (path.length > 1) {
            if (p.getRefEntity() == null) {
                return null;
            }
            DynamicProperty refP = EntityMetadataCache.getDataEntityType(p.getRefEntity()).getProperty(path[1]);
            if (refP == null) {
                return null;
            }
            // The display name joins both levels, e.g. "Group" and "Name" become "Group.Name",
            // while the name keeps the path exactly as given.
            return new RefFieldProp(refProp, displayName + "." + refP.getDisplayName().getLocaleValue(), conversion(refP));
        }
        return new RefFieldProp(refProp, displayName, conversion(p));
    }

    /** 字段的取值转换表；没有时为空表 */
    public Map<String, String> getConversionItems(String fieldName) {
        RefFieldProp prop = getRefFieldProp(fieldName);
        // A field that resolves to null or has no combo items gives an empty immutable map instead
        // of parsing.
        return prop == null || prop.getConversion().isEmpty() ? Map.of() : JSON.parseObject(prop.getConversion(), Map.class);
    }

    private static String conversion(DynamicProperty p) {
        return p.getComboItems().isEmpty() ? "" : JSON.toJSONString(p.getComboItems());
    }
}
