// Stand-in for the Kingdee Cosmic platform: the data model of an open form; a changed value fires propertyChanged.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.UserProp;
import kd.bos.mvc.form.FormView;

public class FormModel implements AbstractFormDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private boolean initializing;
    private boolean dataChanged;
    /** the focused row of each entry, set when the user selects a grid row */
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** a new record, with the metadata's default values of the header's fields */
    public void createNewData() {
        data = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof UserProp && ((UserProp) p).isCurrentUser()) {
                data.set(p.getName(), convert((DynamicProperty) p, RequestContext.get().getCurrUserId()));
            }
        }
        if (view != null && view.getMetadata() != null) {
            takeDefaults(data, view.getMetadata());
        }
    }

    /** the metadata's default values of the fields the record has */
    public static void takeDefaults(DynamicObject record, Metadata.Form metadata) {
        metadata.defaults.forEach((key, value) -> {
            DynamicProperty p = record.getDynamicObjectType().getProperty(key);
            if (p != null) {
                record.set(key, convert(p, value));
            }
        });
    }

    /** the new record a plug-in gave in createNewData */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public void loadData(Object pk) {
        DynamicObject loaded = Database.load(type, pk);
        data = loaded != null ? loaded : new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores the flag and always returns the same whole record; in the platform,
        // true makes the model load the entry rows into the record before returning it.
        return data;
    }

    /** The entry that holds a field, or null for a field of the main record. */
    /** the field of the key: the header's, or an entry's */
    public DynamicProperty property(String key) {
        DynamicProperty entry = entryOf(key);
        return entry != null ? entry.getItemType().getProperty(key) : type.getProperty(key);
    }

    public DynamicProperty entryOf(String key) {
        if (type.getProperty(key) != null && !declaredInEntry(key)) {
            return null;
        }
        Metadata.Form form = "id".equals(key) ? Metadata.form(type.getName()) : null;
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getFieldType()) && p.getItemType().getProperty(key) != null
                    && (form == null || form.entries.getOrDefault(p.getName(), Map.of()).containsKey(key))) {
                return p;
            }
        }
        return null;
    }

    /** an entry's own field named like the header's primary key (an entry field "id") */
    private boolean declaredInEntry(String key) {
        Metadata.Form form = "id".equals(key) ? Metadata.form(type.getName()) : null;
        return form != null && form.entries.values().stream().anyMatch(fields -> fields.containsKey(key));
    }

    /** The entry and subentry that hold a field of a subentry's rows, or null. */
    private DynamicProperty[] subentryOf(String key) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getFieldType())) {
                for (IDataEntityProperty sp : p.getItemType().getProperties()) {
                    DynamicProperty sub = (DynamicProperty) sp;
                    if ("entry".equals(sub.getFieldType()) && (sub.getName().equals(key) || sub.getItemType().getProperty(key) != null)) {
                        return new DynamicProperty[]{p, sub};
                    }
                }
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        DynamicProperty entry = entryOf(key);
        if (entry == null && type.getProperty(key) != null || entry == null && subentryOf(key) == null) {
            return data;
        }
        DynamicObjectCollection rows = entry != null ? data.getDynamicObjectCollection(entry.getName()) : getEntryEntity(subentryOf(key)[1].getName());
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryEntity(entry) == null || getEntryEntity(entry).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** A field of the main record, or of an entry's current row. */
    @Override
    public Object getValue(String key) {
        return getValue(key, currentRowOf(key));
    }

    private int currentRowOf(String key) {
        DynamicProperty entry = entryOf(key);
        return entry == null ? 0 : Math.max(getEntryCurrentRowIndex(entry.getName()), 0);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        DynamicProperty p = owner.getDynamicObjectType().getProperty(key);
        Object newValue = p == null ? value : convert(p instanceof ItemClassProp ? ((ItemClassProp) p).typed(owner) : p, value);
        Object oldValue = owner.get(key);
        owner.set(key, newValue);
        if (p != null && !initializing && !Objects.equals(oldValue, newValue)) {
            dataChanged = true;
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, owner, oldValue, newValue)}));
        }
    }

    /** A value as the field holds it: a referenced id becomes the loaded record, text becomes multi-language text. */
    public static Object convert(DynamicProperty p, Object v) {
        switch (p.getFieldType()) {
            case "basedata":
            case "user":
                if (v == null || v instanceof DynamicObject || v.toString().isEmpty() || "0".equals(v.toString())) {
                    return v instanceof DynamicObject ? v : null;
                }
                if (p.getRefEntity() == null) {
                    // an item-class field whose row names no type yet keeps the id
                    return v;
                }
                return Database.load(Query.type(p.getRefEntity()), "long".equals(Metadata.pkType(p.getRefEntity())) ? Long.valueOf(v.toString()) : v.toString());
            case "mulbasedata": {
                DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getItemType(), null);
                if (v instanceof Object[]) {
                    v = java.util.Arrays.asList((Object[]) v);
                }
                if (v instanceof String && !((String) v).isEmpty()) {
                    // the user typed the ids, comma-separated
                    v = List.of(((String) v).split(","));
                }
                if (v instanceof Collection) {
                    for (Object item : (Collection<?>) v) {
                        Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                                ? ((DynamicObject) item).get("fbasedataid") : item;
                        rows.addNew().set("fbasedataid", convert(new DynamicProperty("fbasedataid", "basedata", p.getRefEntity()), ref));
                    }
                }
                return rows;
            }
            case "localetext":
                if (v instanceof LocaleString && !(v instanceof OrmLocaleValue)) {
                    OrmLocaleValue value = new OrmLocaleValue();
                    value.putAll((LocaleString) v);
                    return value;
                }
                return v == null ? new OrmLocaleValue() : v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            case "text":
            case "combo":
                return v == null ? "" : v.toString();
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
            case "integer":
                return v == null || v.toString().isEmpty() ? 0 : Integer.valueOf(v.toString());
            case "long":
                return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
            case "decimal":
                return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
            case "date":
            case "datetime":
                return v instanceof String ? date((String) v) : v instanceof Number ? new java.util.Date(((Number) v).longValue()) : v;
            default:
                return v;
        }
    }

    /** a typed date: yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; empty is none */
    private static java.util.Date date(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    /** An entry's rows; a subentry's are those of its entry's focused row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        if (type.getProperty(entry) == null && subentryOf(entry) != null) {
            String parent = subentryOf(entry)[0].getName();
            int row = getEntryCurrentRowIndex(parent);
            return row < 0 ? null : data.getDynamicObjectCollection(parent).get(row).getDynamicObjectCollection(entry);
        }
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObject row = getEntryEntity(entry).addNew();
        if (row.containsProperty("seq")) {
            row.set("seq", getEntryEntity(entry).size());
        }
        if (view.getMetadata() != null) {
            takeDefaults(row, view.getMetadata());
        }
        int index = getEntryEntity(entry).size() - 1;
        // the plug-ins hear the new row (e.g. to give it defaults); rows made while the new data is created are part of it
        if (!initializing) {
            view.fire(p -> p.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entry,
                    new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(index, row)})));
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicProperty entry = entryOf(key);
        return entry != null ? entry.getItemType().getProperty(key) : type.getProperty(key);
    }

    /** Moves the rows one place up (a row already first stays). */
    @Override
    public void moveEntryRowsUp(String entry, int[] rows) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int row : sorted) {
            if (row > 0 && row < collection.size()) {
                collection.add(row - 1, collection.remove(row));
            }
        }
    }

    /** Moves the rows one place down (a row already last stays). */
    @Override
    public void moveEntryRowsDown(String entry, int[] rows) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < collection.size() - 1) {
                collection.add(sorted[i] + 1, collection.remove(sorted[i]));
            }
        }
    }

    /**
     * This stub deletes the rows without raising the beforeDeleteRow and afterDeleteRow events
     * that the platform's model sends to form plug-ins when entry rows are deleted; it only clears
     * the grid's selection afterwards.
     */
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < collection.size()) {
                collection.remove(sorted[i]);
            }
        }
        unselect(entry);
    }

    /** the rows of an entry go: its grid's selection goes with them */
    private void unselect(String entry) {
        Object grid = view.getControl(entry);
        if (grid instanceof kd.bos.form.control.AbstractGrid) {
            ((kd.bos.form.control.AbstractGrid) grid).selectRows();
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    /** the host keeps the model in memory: nothing to write back */
    @Override
    public void updateCache() {
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        unselect(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** A row of an entry; null past its rows. */
    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** A tree entry's child row: after the parent's last descendant, its pid the parent's id. */
    @Override
    public int insertEntryRow(String entry, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject parent = rows.get(parentRow);
        if (parent.getLong("id") == 0L) {
            parent.set("id", Database.newId());
        }
        int[] descendants = getEntryNextRows(entry, parentRow, true);
        int at = descendants.length == 0 ? parentRow + 1 : descendants[descendants.length - 1] + 1;
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", Database.newId());
        row.set("pid", parent.getLong("id"));
        rows.add(at, row);
        return at;
    }

    /** The rows under a tree entry's row: its children, or all its descendants. */
    @Override
    public int[] getEntryNextRows(String entry, int parentRow, boolean allLevels) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        Set<Long> parents = new HashSet<>();
        parents.add(rows.get(parentRow).getLong("id"));
        List<Integer> next = new ArrayList<>();
        for (int i = parentRow + 1; i < rows.size(); i++) {
            long pid = rows.get(i).getLong("pid");
            if (pid != 0L && parents.contains(pid)) {
                next.add(i);
                if (allLevels) {
                    parents.add(rows.get(i).getLong("id"));
                }
            }
        }
        return next.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** rows whose values are set without propertyChanged, as when a form fills an entry */
    @Override
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Object[] row : values.getRows()) {
            DynamicObject newRow = getEntryRowEntity(entry, createNewEntryRow(entry));
            for (int i = 0; i < values.getFields().size() && i < row.length; i++) {
                DynamicProperty p = newRow.getDynamicObjectType().getProperty(values.getFields().get(i));
                newRow.set(values.getFields().get(i), p == null ? row[i] : convert(p, row[i]));
            }
        }
    }
}
