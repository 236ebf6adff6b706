// Stand-in for the Kingdee Cosmic platform: the rows of a query, read one after another, and the in-memory operations
// on them (select, filter, join, union, group, distinct) that make new data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this(rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).fieldNames()), rows);
    }

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = rows;
    }

    List<String> fields() {
        return fields;
    }

    /** the rows not read yet */
    List<Row> rows() {
        return rows.subList(next, rows.size());
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * close has an empty body in this stub and releases nothing, unlike the platform's data set,
     * whose close frees the resources the query holds.
     */
    @Override
    public void close() {
    }

    /**
     * Every field is given the string type in this stub, whatever values it holds, unlike the
     * platform, whose row meta carries each field's own type.
     */
    public RowMeta getRowMeta() {
        return new RowMeta(fields.stream().map(f -> new Field(f, DataType.StringType)).toArray(Field[]::new));
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows()));
    }

    /** Fields by name or "expression as alias". */
    public DataSet select(String... exprs) {
        List<String> names = new ArrayList<>();
        List<Function<Row, Object>> values = new ArrayList<>();
        for (String expr : exprs) {
            // the alias follows the last "as" (an expression may hold "cast(x as String)")
            java.util.regex.Matcher alias = java.util.regex.Pattern.compile("(?i)\\s+as\\s+(\\w+)\\s*$").matcher(expr.trim());
            boolean aliased = alias.find();
            String source = aliased ? expr.trim().substring(0, alias.start()) : expr.trim();
            // as on the platform, a field the data set does not hold cannot be selected
            if (!fields.isEmpty() && source.matches("[A-Za-z_]\\w*") && fields.stream().noneMatch(source::equalsIgnoreCase)) {
                throw new IllegalArgumentException("field " + source + " not found in " + fields);
            }
            names.add(aliased ? alias.group(1) : expr.trim());
            values.add(Expr.parse(source));
        }
        List<Row> selected = new ArrayList<>();
        for (Row row : rows()) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                v.put(names.get(i), values.get(i).apply(row));
            }
            selected.add(new Row(v));
        }
        return new DataSet(names, selected);
    }

    public DataSet addField(String expr, String alias) {
        List<String> exprs = new ArrayList<>(fields);
        exprs.add(expr + " as " + alias);
        return select(exprs.toArray(new String[0]));
    }

    public DataSet removeFields(String[] removed) {
        List<String> kept = new ArrayList<>(fields);
        kept.removeAll(Arrays.asList(removed));
        return select(kept.toArray(new String[0]));
    }

    public DataSet filter(String expr) {
        Function<Row, Object> test = Expr.parse(expr);
        return new DataSet(fields, rows().stream().filter(r -> Boolean.TRUE.equals(test.apply(r))).collect(Collectors.toList()));
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Row> kept = new ArrayList<>();
        for (Row row : rows()) {
            if (seen.add(fields.stream().map(row::get).collect(Collectors.toList()))) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    /** The number of rows (with a value of the field, or of its distinct values). */
    public int count(String field, boolean distinct) {
        List<Object> values = rows().stream().map(r -> r.get(field)).collect(Collectors.toList());
        return distinct ? (int) values.stream().distinct().count() : values.size();
    }

    /** The rows of both, by field position. */
    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows());
        for (Row row : other.rows()) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                v.put(fields.get(i), row.get(other.fields.get(i)));
            }
            all.add(new Row(v));
        }
        return new DataSet(fields, all);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }
}
