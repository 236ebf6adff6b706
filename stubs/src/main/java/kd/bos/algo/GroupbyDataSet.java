// Stand-in for the Kingdee Cosmic platform: rows grouped by fields, with aggregates of other fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<Object[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        aggs.add(new Object[]{function, field, alias});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<List<Object>, List<Object>> states = new LinkedHashMap<>();
        for (Row row : source.rows()) {
            List<Object> key = new ArrayList<>();
            Arrays.stream(groupFields).forEach(f -> key.add(row.get(f)));
            if (!groups.containsKey(key)) {
                Map<String, Object> values = new LinkedHashMap<>();
                Arrays.stream(groupFields).forEach(f -> values.put(f, row.get(f)));
                groups.put(key, values);
                List<Object> state = new ArrayList<>();
                aggs.forEach(a -> state.add(((CustomAggFunction) a[0]).newAggValue()));
                states.put(key, state);
            }
            List<Object> state = states.get(key);
            for (int i = 0; i < aggs.size(); i++) {
                state.set(i, ((CustomAggFunction) aggs.get(i)[0]).addValue(state.get(i), row.get((String) aggs.get(i)[1])));
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        aggs.forEach(a -> fields.add((String) a[2]));
        List<Row> rows = new ArrayList<>();
        groups.forEach((key, values) -> {
            List<Object> state = states.get(key);
            for (int i = 0; i < aggs.size(); i++) {
                values.put((String) aggs.get(i)[2], ((CustomAggFunction) aggs.get(i)[0]).getResult(state.get(i)));
            }
            rows.add(new Row(values));
        });
        return new DataSet(fields, rows);
    }
}
