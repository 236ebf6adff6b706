// Stand-in for the Kingdee Cosmic platform: colours whole rows of a grid; the browser receives the rows and colours.
package kd.bos.form.builder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private final Map<String, Object> style = new LinkedHashMap<>();

    public void setRows(int[] rows) {
        style.put("rows", Arrays.toString(rows));
    }

    public void setForeColor(String foreColor) {
        style.put("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        style.put("backColor", backColor);
    }

    public void buildStyle() {
    }

    public void build() {
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.addAction("setRowStyle " + key, style);
    }
}
