// Stand-in for the Kingdee Cosmic platform: a list's filter container is set up: its common columns and the columns plug-ins add.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public void addFilterColumn(FilterColumn column) {
        filterColumns.add(column);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
