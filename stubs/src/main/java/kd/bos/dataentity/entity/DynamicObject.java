// Stand-in for the Kingdee Cosmic platform: a data record, its values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    /** the properties changed since the record was last saved, by position */
    private final BitSet lastDirty = new BitSet();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (!isRefId(type, p.getName())) {
                values.put(p.getName(), defaultValue((DynamicProperty) p));
            }
        }
    }

    /** the id of a basic-data field, "<name>_id", is read through the field, not kept apart */
    private static boolean isRefId(DynamicObjectType type, String name) {
        return name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp;
    }

    private static Object defaultValue(DynamicProperty p) {
        if (p.isCollection()) {
            return "mulbasedata".equals(p.getFieldType()) ? new MulBasedataDynamicObjectCollection(p.getItemType(), null)
                    : new DynamicObjectCollection(p.getItemType(), null);
        }
        switch (p.getFieldType()) {
            case "text":
            case "combo":
                return "";
            case "localetext":
                return new OrmLocaleValue();
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** A value by property name, a reference's id by "<name>_id" (0 for an empty one of long keys), or by a path such as "model.number" through referenced objects. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object ref = get(name.substring(0, name.length() - 3));
            String refEntity = type.getProperty(name.substring(0, name.length() - 3)).getRefEntity();
            if (ref == null && refEntity != null && "long".equals(kd.bos.standin.Metadata.pkType(refEntity))) {
                return 0L;
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                head = ((DynamicObjectCollection) head).get(0);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    /** A value by its position among the type's properties. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        values.put(p != null && p.getName().equalsIgnoreCase(name) ? p.getName() : name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BitSet getLastDirty() {
        return lastDirty;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
