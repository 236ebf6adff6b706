// Stand-in for the Kingdee Cosmic platform: the values of a report's filter panel, by field (a multi-select field gives the chosen records).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads each value from one DynamicObject; for a multi-select field, getDynamicObjectCollection
 * returns each row's fbasedataid record, typed like the first row's record, instead of the rows.
 */
public class FilterInfo {
    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
        if (rows == null || rows.isEmpty() || rows.getDynamicObjectType().getProperty("fbasedataid") == null) {
            return rows;
        }
        DynamicObjectCollection chosen = new DynamicObjectCollection(rows.get(0).getDynamicObject("fbasedataid").getDynamicObjectType(), null);
        rows.forEach(r -> chosen.add(r.getDynamicObject("fbasedataid")));
        return chosen;
    }
}
