// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated on the loaded records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORMHint;
import kd.bos.standin.Metadata;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private Object value;
    /** a join of an entry: the entry's key, the condition on its rows and whether the join is inner */
    private Object[] join;
    /** further conditions joined by "and" / "or", evaluated left to right */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Joins the rows of an entry (joinProperty "entry.id") that meet a condition to their record: the record keeps
     * only those rows; a left join keeps the record without any, an inner join drops it.
     */
    public static QFilter join(String property, String joinProperty, QFilter condition, ORMHint.JoinHint hint, boolean withEntry) {
        QFilter filter = new QFilter(property, "join", joinProperty);
        filter.join = new Object[]{joinProperty.substring(0, joinProperty.indexOf('.')), condition, hint == ORMHint.JoinHint.INNER};
        return filter;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** the condition as text, to keep in a page cache */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    /** changes the value compared with (the platform's internal setter) */
    public void __setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a record meets all the filters. */
    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        if (join != null) {
            return join(row);
        }
        if (property.contains(",")) {
            return Arrays.stream(property.split(",")).anyMatch(p -> new QFilter(p.trim(), cp, value).testSelf(row));
        }
        // a number in place of a property is that constant ("1 = 1")
        Object actual = property.matches("-?\\d+") ? property : resolve(row, property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values(value).stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case "ftlike":
                return actual != null && actual.toString().contains(String.valueOf(value));
            case "is null":
                return actual == null || actual.toString().isEmpty();
            case "is not null":
                return actual != null && !actual.toString().isEmpty();
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean join(DynamicObject row) {
        DynamicObjectCollection rows = row.getDynamicObjectCollection((String) join[0]);
        DynamicObjectCollection kept = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject entryRow : new ArrayList<>(rows)) {
            rows.clear();
            rows.add(entryRow);
            if (((QFilter) join[1]).test(row)) {
                kept.add(entryRow);
            }
        }
        rows.clear();
        rows.addAll(kept);
        return !(Boolean) join[2] || !kept.isEmpty();
    }

    /**
     * The value of a property path such as "model.id" on a record; a reference compares by its id (an empty one of an
     * entry row by 0). A path through an entry ("entryentity.model") gives its rows' values: none is null, one the value.
     */
    public static Object resolve(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            String rest = path.substring(dot + 1);
            List<Object> values = new ArrayList<>();
            for (DynamicObject entryRow : row.getDynamicObjectCollection(path.substring(0, dot))) {
                Object ev = resolve(entryRow, rest);
                DynamicProperty p = entryRow.getDynamicObjectType().getProperty(rest);
                values.add(ev == null && p != null && p.getRefEntity() != null && "long".equals(Metadata.pkType(p.getRefEntity())) ? Long.valueOf(0L) : ev);
            }
            return values.isEmpty() ? null : values.size() == 1 ? values.get(0) : values;
        }
        Object v = row.get(path);
        if (v == null && row.getDataEntityType().getProperty(path) != null && row.getDataEntityType().getProperty(path).getRefEntity() != null) {
            v = row.get(path + "_id");
        }
        if (v == null && path.endsWith(".id")) {
            v = row.get(path.substring(0, path.length() - 3));
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty("fbasedataid") != null) {
            return new ArrayList<>(((DynamicObjectCollection) v).stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).toList());
        }
        return v;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).stream().anyMatch(a -> same(a, expected));
        }
        if (actual == null && isNumeric(expected) && new BigDecimal(expected.toString()).signum() == 0) {
            // an empty number or basic-data field holds 0
            return true;
        }
        if (actual == null || expected == null) {
            return actual == null && expected == null;
        }
        if (isNumeric(actual) && isNumeric(expected)) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return bool(actual) == bool(expected);
        }
        return Objects.equals(actual.toString(), expected.toString());
    }

    private static boolean bool(Object v) {
        return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        if (isNumeric(actual) && isNumeric(expected)) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        return ((Comparable) actual.toString()).compareTo(expected.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }
}
