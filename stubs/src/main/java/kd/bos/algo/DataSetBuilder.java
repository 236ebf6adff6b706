// Stand-in for the Kingdee Cosmic platform: builds a data set row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < rowMeta.getFields().length; i++) {
            row.put(rowMeta.getField(i).getName(), values[i]);
        }
        rows.add(new Row(row));
        return this;
    }

    public DataSet build() {
        return new DataSet(Arrays.asList(rowMeta.getFieldNames()), rows);
    }
}
