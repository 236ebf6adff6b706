// Stand-in for the Kingdee Cosmic platform: a report's list: the rows its data plug-in's query gave.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private String dataPlugin;
    private final List<String> lines = new ArrayList<>();

    public void setDataPlugin(String dataPlugin) {
        this.dataPlugin = dataPlugin;
    }

    /** The data plug-in's query; the rows replace the last query's. */
    public void query(kd.bos.entity.report.ReportQueryParam param) {
        DataSet rows;
        try {
            rows = ((AbstractReportListDataPlugin) Class.forName(dataPlugin).getDeclaredConstructor().newInstance()).query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query " + dataPlugin, e);
        }
        lines.clear();
        if (rows == null) {
            return;
        }
        String[] fields = rows.getRowMeta().getFieldNames();
        for (Row row : rows) {
            lines.add(java.util.Arrays.stream(fields).map(f -> f + "=" + row.get(f)).collect(Collectors.joining(" ")));
        }
    }

    public List<String> lines() {
        return lines;
    }

    @Override
    public String shown() {
        return lines.size() + " rows" + lines.stream().map(l -> "\n    " + l.replace("\n", "\\n")).collect(Collectors.joining());
    }
}
