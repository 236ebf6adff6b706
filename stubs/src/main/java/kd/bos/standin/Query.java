// Stand-in for the Kingdee Cosmic platform: the query engine behind the data services (load, filter, select, order).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Query {

    public static MainEntityType type(String entity) {
        MainEntityType type = Metadata.entityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    /** The whole records of an entity that meet the filters, in the order asked. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Database.loadAll(type(entity)).stream()
                .filter(r -> QFilter.matches(r, filters))
                .collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(r -> (Comparable) plain(QFilter.resolve(r, words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        return result;
    }

    /** Flat rows with the selected fields, each under its alias, e.g. "id,number,model.name modelname". */
    public static DynamicObjectCollection select(List<DynamicObject> rows, String selectFields) {
        return select(rows, selectFields, null);
    }

    /** The same; a field through an entry gives one flat row per entry row that meets the filters. */
    public static DynamicObjectCollection select(List<DynamicObject> rows, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType("query");
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            String[] words = field.trim().split("\\s+");
            String alias = words[words.length - 1];
            fields.add(new String[]{words[0], alias});
            type.addProperty(new DynamicProperty(alias, "object", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            // the first entry a field goes through
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (entry == null && dot > 0 && row.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection
                        && !row.getDynamicObjectCollection(f[0].substring(0, dot)).isEmpty()) {
                    entry = f[0].substring(0, dot);
                }
            }
            if (entry == null) {
                DynamicObject flat = result.addNew();
                for (String[] f : fields) {
                    flat.set(f[1], plain(QFilter.resolve(row, f[0])));
                }
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                // the record with this entry row only
                DynamicObject one = new DynamicObject(row.getDynamicObjectType());
                row.getDynamicObjectType().getProperties().forEach(p -> one.set(p.getName(), row.get(p.getName())));
                DynamicObjectCollection single = new DynamicObjectCollection(entryRow.getDynamicObjectType(), null);
                single.add(entryRow);
                one.set(entry, single);
                if (filters != null && !QFilter.matches(one, filters)) {
                    continue;
                }
                DynamicObject flat = result.addNew();
                for (String[] f : fields) {
                    flat.set(f[1], plain(QFilter.resolve(one, f[0])));
                }
            }
        }
        return result;
    }

    private static Object plain(Object v) {
        return v instanceof LocaleString ? v.toString() : v;
    }
}
