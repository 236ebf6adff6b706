// Stand-in for the Kingdee Cosmic platform: the grid of a list, in a list form or in a form (then over the entity its
// metadata names, "BillList:<entity>"): its rows, filters, columns, selection and listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListColumnsListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;
import kd.bos.standin.Metadata;
import kd.bos.standin.Query;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListModel listModel = new ListModel();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<BeforeCreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private String billFormId;
    private List<IListColumn> columns;
    private FilterParameter filterParameter = new FilterParameter();

    private Object focusRowPkId;
    private QFilter filter;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();

    /** the row the user last clicked or selected */
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** a filter the form's plug-in sets on the list (besides the list's own) */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return providerListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListModel getListModel() {
        return listModel;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public MainEntityType getEntityType() {
        return Query.type(getEntityId());
    }

    /** the entity whose records the list shows */
    public String getEntityId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : billFormId;
    }

    public void addCreateListColumnsListener(BeforeCreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** A list form queries through its view; a grid in a form queries its entity with its filter parameter and listeners. */
    public void refresh() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
            return;
        }
        if (columns == null) {
            Metadata.Form entity = Metadata.form(billFormId);
            columns = (entity.listColumns != null ? entity.listColumns : new ArrayList<>(entity.fields.keySet()))
                    .stream().map(ListColumn::new).collect(Collectors.toList());
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            createListColumnsListeners.forEach(l -> l.beforeCreateListColumns(args));
        }
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filterParameter.getQFilters()));
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(e));
        String orderBy = e.getOrderBy() != null ? e.getOrderBy() : filterParameter.getOrderBy();
        listModel.getQueryResult().setCollection(new DynamicObjectCollection(Query.type(billFormId), null,
                Query.load(billFormId, e.getQFilters().toArray(new QFilter[0]), orderBy == null ? "id" : orderBy)));
    }

    public void refreshData() {
        refresh();
    }

    /** Selects rows by id, by number, or by position "#n". */
    public void select(List<String> keys) {
        selectedRows.clear();
        DynamicObjectCollection rows = listModel.getQueryResult().getCollection();
        for (String key : keys) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (key.equals(String.valueOf(row.getPkValue())) || key.equals("#" + i)
                        || (row.containsProperty("number") && key.equals(row.getString("number")))) {
                    ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue(), row.containsProperty("name") ? row.getString("name") : null);
                    selectedRow.setNumber(row.containsProperty("number") ? row.getString("number") : null);
                    selectedRows.add(selectedRow);
                    setFocusRowPkId(row.getPkValue());
                }
            }
        }
    }

    /** The rows a grid in a form shows: its entity's list columns that the listeners left visible. */
    public List<String> lines() {
        DynamicObjectCollection rows = listModel.getQueryResult().getCollection();
        if (columns == null || rows == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, String> shown = new LinkedHashMap<>();
            shown.put("id", String.valueOf(row.getPkValue()));
            columns.stream().filter(c -> ((ListColumn) c).isVisible())
                    .forEach(c -> shown.put(c.getListFieldKey(), FormHost.text(row.get(c.getListFieldKey()))));
            lines.add(shown.toString());
        }
        return lines;
    }
}
