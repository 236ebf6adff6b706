// Stand-in for the Kingdee Cosmic platform: the grid of a list, in a list form or in a form (then over the entity its
// metadata names, "BillList:<entity>"): its rows, filters, columns, selection and listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BeforePackageDataListener;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListColumnsListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeCreateListColumnsListener;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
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
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();
    private boolean multi = true;
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final ListShowParameter context = new ListShowParameter();
    private final List<String> shownRows = new ArrayList<>();

    private Object focusRowPkId;
    private QFilter filter;
    private boolean clearSelection;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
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
    /** the grid's columns: listFieldKey, visible */
    private final List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();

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

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public MainEntityType getEntityType() {
        return Query.type(getEntityId());
    }

    /** the entity whose records the list shows */
    public String getEntityId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : billFormId != null ? billFormId : context.getBillFormId();
    }

    public void addCreateListColumnsListener(BeforeCreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return getEntityId();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /**
     * In this stub a double-click listener joins the click listeners, so select() calls its
     * listRowClick on every selection. In Kingdee Cosmic these listeners are kept apart and hear
     * listRowDoubleClick on a double click.
     */
    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        addListRowClickListener(listener);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearSelectionListeners.add(listener);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Takes a row out of the selection (its item was removed from the selected panel). */
    public void restoreSelection(String rowId) {
        selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(rowId));
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** how many rows the last query found */
    public int getRealCount() {
        DynamicObjectCollection rows = listModel.getQueryResult().getCollection();
        return rows == null ? 0 : rows.size();
    }

    /** the grid shows no rows until it is refreshed */
    public void clearData() {
        listModel.getQueryResult().setCollection(new DynamicObjectCollection(null, null));
        shownRows.clear();
        selectedRows.clear();
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** A list form queries through its view; a grid in a form queries its entity with its filter parameter and listeners
     * (the form's list plug-ins hear the events of its main grid, billlistap). */
    public void refresh() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
            return;
        }
        String entityId = getEntityId();
        List<AbstractListPlugin> plugins = "billlistap".equals(getKey()) && getView() instanceof FormView
                ? ((FormView) getView()).getPlugIns().stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p).collect(Collectors.toList())
                : List.of();
        if (columns == null) {
            Metadata.Form entity = Metadata.form(entityId);
            columns = (entity.listColumns != null ? entity.listColumns : new ArrayList<>(entity.fields.keySet()))
                    .stream().map(ListColumn::new).collect(Collectors.toList());
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            plugins.forEach(p -> p.beforeCreateListColumns(args));
            createListColumnsListeners.forEach(l -> l.beforeCreateListColumns(args));
        }
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filterParameter.getQFilters()));
        if (filter != null) {
            e.getQFilters().add(filter);
        }
        plugins.forEach(p -> p.setFilter(e));
        new ArrayList<>(setFilterListeners).stream().filter(l -> !plugins.contains(l)).forEach(l -> l.setFilter(e));
        String orderBy = e.getOrderBy() != null ? e.getOrderBy() : filterParameter.getOrderBy();
        listModel.setEntityId(entityId);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        plugins.forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        providerListeners.forEach(l -> l.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        DynamicObjectCollection rows = provider.getData(entityId, e.allQFilters(), orderBy);
        BeforePackageDataEvent before = new BeforePackageDataEvent(listModel, rows);
        plugins.forEach(p -> p.beforePackageData(before));
        beforePackageDataListeners.stream().filter(l -> !plugins.contains(l)).forEach(l -> l.beforePackageData(before));
        listModel.getQueryResult().setCollection(rows);
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, String> shown = new LinkedHashMap<>();
            shown.put("id", String.valueOf(row.getPkValue()));
            columns.stream().filter(c -> ((AbstractListColumn) c).isVisible()).forEach(c -> {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(c.getListFieldKey()), row, FormHost.text(row.get(c.getListFieldKey())));
                plugins.forEach(p -> p.packageData(cell));
                packageDataListeners.stream().filter(l -> !plugins.contains(l)).forEach(l -> l.packageData(cell));
                shown.put(c.getListFieldKey(), FormHost.text(cell.getFormatValue()));
            });
            shownRows.add(shown.toString());
        }
        if (clearSelection) {
            selectedRows.clear();
        }
    }

    public void setEntityId(String entityId) {
        setBillFormId(entityId);
    }

    public void setOrderBy(String orderBy) {
        filterParameter.setOrderBy(orderBy);
    }

    public FilterParameter getQueryFilterParameter() {
        return filterParameter;
    }

    /**
     * The page size is ignored in this stub, so refresh() always loads and shows every row the
     * query finds. In Kingdee Cosmic this sets how many rows a page of the list shows.
     */
    public void setPageRow(int pageRow) {
    }

    /** the list's own show parameter (the entity of a view list) */
    public ListShowParameter getContext() {
        return context;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.addAll(rows);
    }

    public AbstractGrid.GridState getEntryState() {
        return new AbstractGrid.GridState();
    }

    public List<BeforePackageDataListener> getBeforePackageDataListeners() {
        return beforePackageDataListeners;
    }

    public List<BeforeCreateListColumnsListener> getCreateListColumnsListeners() {
        return createListColumnsListeners;
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    /**
     * The listener is dropped in this stub, so pager events are never raised. In Kingdee Cosmic it
     * is registered and hears the pager's clicks.
     */
    public void addPagerClickListener(PagerClickListener listener) {
    }

    public void refreshData() {
        refresh();
    }

    /** The user selects rows by id, number or "#n" (replacing the selection); the row-click listeners hear it. */
    public void select(List<String> keys) {
        ListSelectedRowCollection before = new ListSelectedRowCollection();
        before.addAll(selectedRows);
        selectedRows.clear();
        DynamicObjectCollection rows = listModel.getQueryResult().getCollection();
        for (String key : keys) {
            for (int i = 0; rows != null && i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (key.equals(String.valueOf(row.getPkValue())) || key.equals("#" + i)
                        || (row.containsProperty("number") && key.equals(row.getString("number")))) {
                    selectedRows.add(selectedRow(row));
                    setFocusRowPkId(row.getPkValue());
                }
            }
        }
        ListRowClickEvent e = new ListRowClickEvent(this, selectedRows);
        // the clicked row: the first one ticked now, else the first one unticked
        e.setCurrentListSelectedRow(selectedRows.stream().filter(r -> !containsRow(before, r)).findFirst()
                .orElse(before.stream().filter(r -> !containsRow(selectedRows, r)).findFirst().orElse(null)));
        rowClickListeners().forEach(l -> l.listRowClick(e));
    }

    /** The user ticks "select all" (all = true) or clears the selection. */
    public void selectAll(boolean all) {
        selectedRows.clear();
        if (all) {
            DynamicObjectCollection rows = listModel.getQueryResult().getCollection();
            if (rows != null) {
                rows.forEach(r -> selectedRows.add(selectedRow(r)));
            }
            ListRowSelectAllEvent e = new ListRowSelectAllEvent(this);
            new ArrayList<>(selectAllListeners).forEach(l -> l.listRowSelectAll(e));
        } else {
            EventObject e = new EventObject(this);
            new ArrayList<>(clearSelectionListeners).forEach(l -> l.clearSelection(e));
        }
    }

    private static boolean containsRow(List<ListSelectedRow> rows, ListSelectedRow row) {
        return rows.stream().anyMatch(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(row.getPrimaryKeyValue())));
    }

    private static ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setNumber(row.containsProperty("number") ? row.getString("number") : null);
        if (row.containsProperty("name")) {
            selected.setName(FormHost.text(row.get("name")));
        }
        return selected;
    }

    /** The listeners of row clicks: those registered on the list, then the form's plug-ins that hear list rows. */
    private List<ListRowClickListener> rowClickListeners() {
        List<ListRowClickListener> result = new ArrayList<>(rowClickListeners);
        if (getView() instanceof FormView) {
            for (IFormPlugin p : ((FormView) getView()).getPlugIns()) {
                if (p instanceof ListRowClickListener && !result.contains(p)) {
                    result.add((ListRowClickListener) p);
                }
            }
        }
        return result;
    }

    /** The rows a grid in a form shows: its entity's list columns that the listeners left visible. */
    public List<String> lines() {
        return shownRows;
    }

    /** whether the next refresh clears the selection */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** the list's columns: the entity's list columns, else its fields */
    public List<ListField> getListFields() {
        Metadata.Form form = Metadata.form(getEntityId());
        List<String> keys = form.listColumns != null ? form.listColumns : new ArrayList<>(form.fields.keySet());
        List<ListField> fields = new ArrayList<>();
        keys.forEach(c -> fields.add(new ListField(c, getEntityType())));
        return fields;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks a row's hyperlink in a grid of a form. */
    public void hyperLinkClick(String field, int row) {
        focusRowPkId = listModel.getQueryResult().getCollection().get(row).getPkValue();
        HyperLinkClickEvent e = new kd.bos.form.events.BillListHyperLinkClickEvent(this, field, row, new ListSelectedRow(focusRowPkId));
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(e));
    }
}
