// Stand-in for the Kingdee Cosmic platform: the filter container above a list: the user's "field=value" conditions
// become its common filters.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<SearchClickListener> listeners = new ArrayList<>();
    private String billFormId;

    public Object getContext() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        listeners.add(listener);
    }

    /** The user searches: each "field=value" a common filter. */
    public void search(String text) {
        FilterParameter parameter = new FilterParameter();
        for (String condition : text == null ? new String[0] : text.trim().split("\\s+")) {
            String[] kv = condition.split("=", 2);
            if (kv.length == 2) {
                parameter.getQFilters().add(new QFilter(kv[0], "=", kv[1]));
            }
        }
        SearchClickEvent e = new SearchClickEvent(this, parameter, new ArrayList<>());
        new ArrayList<>(listeners).forEach(l -> l.search(e));
    }
}
