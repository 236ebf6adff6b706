/*
 * Renders query results as tab-separated text in the form's result code editor: a header line,
 * then one line per row.
 */
package kd.epm.epdm.business.analytics;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 查询结果的展示：表头一行、每行数据一行（制表符分隔），写入结果控件 result
 */
public class QueryResultHelper {

    /**
     * Cells follow the order of headers, and a missing or null value gives an empty cell. Null
     * rows give only the header line. For example, headers [a, b] and the row {a=1} give "a", tab,
     * "b", a newline, then "1" and a tab.
     */
    public static void showResult(AbstractFormPlugin plugin, IFormView view, List<String> headers, List<Map<String, Object>> rows) {
        StringBuilder text = new StringBuilder(String.join("\t", headers));
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                StringJoiner line = new StringJoiner("\t");
                for (String header : headers) {
                    Object value = row.get(header);
                    line.add(value == null ? "" : value.toString());
                }
                text.append('\n').append(line);
            }
        }
        CodeEdit result = view.getControl("result");
        result.setText(text.toString());
    }
}
