// Stand-in for the Kingdee Cosmic platform: a join of two data sets on equal fields, then the fields kept.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private List<String> leftFields;
    private List<String> rightFields;
    private String[] exprs;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** The fields kept from each side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = Arrays.asList(leftFields);
        this.rightFields = Arrays.asList(rightFields);
        return this;
    }

    /** The fields kept, by name or expression over both sides' fields. */
    public JoinDataSet select(String... exprs) {
        this.exprs = exprs;
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Row l : left.rows()) {
            boolean matched = false;
            for (Row r : right.rows()) {
                if (on.stream().allMatch(o -> Objects.equals(str(l.get(o[0])), str(r.get(o[1]))))) {
                    matched = true;
                    rows.add(merge(l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(merge(l, null));
            }
        }
        if (exprs != null) {
            return new DataSet(all(), rows).select(exprs);
        }
        List<String> fields = new ArrayList<>(leftFields);
        fields.addAll(rightFields);
        List<Row> kept = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            fields.forEach(f -> values.put(f, row.get(f)));
            kept.add(new Row(values));
        }
        return new DataSet(fields, kept);
    }

    private List<String> all() {
        List<String> fields = new ArrayList<>(left.fields());
        right.fields().stream().filter(f -> !fields.contains(f)).forEach(fields::add);
        return fields;
    }

    private Row merge(Row l, Row r) {
        Map<String, Object> values = new LinkedHashMap<>();
        left.fields().forEach(f -> values.put(f, l.get(f)));
        right.fields().forEach(f -> values.putIfAbsent(f, r == null ? null : r.get(f)));
        return new Row(values);
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }
}
