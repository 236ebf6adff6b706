// Stand-in for the Kingdee Cosmic platform: the columns a filter grid offers for an entity: its plain fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : parameter.getEntityType().getProperties()) {
            if (p instanceof DynamicProperty && !((DynamicProperty) p).isCollection()) {
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", p.getName());
                column.put("caption", ((DynamicProperty) p).getDisplayName().getLocaleValue());
                columns.add(column);
            }
        }
        return columns;
    }
}
