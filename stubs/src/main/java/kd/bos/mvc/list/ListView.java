// Stand-in for the Kingdee Cosmic platform: the view of a list form: its rows, their columns and the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;
import kd.bos.standin.Metadata;

public class ListView extends FormView implements IListView {
    /** the entity whose rows the list shows: the bill form's own, or the one a list form names ("entity") */
    private final String listEntity;
    private final Metadata.Form entity;
    /** the shown text of each row's columns, after the plug-ins formatted them */
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    /** the filter container's columns; those with values filter the rows */
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(FormHost host, ListShowParameter parameter, Metadata.Form metadata, FormView parent, List<IFormPlugin> plugins) {
        super(host, parameter, metadata, parent, plugins);
        Metadata.Form billForm = Metadata.form(parameter.getBillFormId());
        this.listEntity = billForm != null && billForm.entity != null ? billForm.entity : parameter.getBillFormId();
        this.entity = Metadata.form(listEntity);
    }

    private List<String> columns() {
        return entity.listColumns != null ? entity.listColumns : new ArrayList<>(entity.fields.keySet());
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    public BillList getBillList() {
        BillList billList = getControl("billlistap");
        if (billList == null) {
            throw new IllegalStateException("list form has no billlistap");
        }
        if (billList.getListFieldsControlColumns().isEmpty()) {
            columns().forEach(c -> billList.getListFieldsControlColumns().add(new LinkedHashMap<>(Map.of("listFieldKey", c, "visible", 63))));
        }
        return billList;
    }

    private List<AbstractListPlugin> listPlugins() {
        return getPlugIns().stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p).collect(Collectors.toList());
    }

    @Override
    protected void bindData() {
        initFilterContainer();
        refresh();
    }

    /** The list's filter container: its common columns (metadata "filterColumns") and the columns the plug-ins add. */
    private void initFilterContainer() {
        List<FilterColumn> common = entity.filterColumns.stream().map(CommonFilterColumn::new).collect(Collectors.toList());
        FilterContainerInitArgs args = new FilterContainerInitArgs(common);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        filterColumns.clear();
        filterColumns.addAll(common);
        filterColumns.addAll(args.getFilterColumns());
    }

    /** Queries the rows: the plug-ins' data provider and filters, then each cell through packageData. */
    @Override
    public void refresh() {
        BillList billList = getBillList();
        List<IListColumn> columns = columns().stream().map(ListColumn::new).collect(Collectors.toList());
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(billList, columns);
        billList.getCreateListColumnsListeners().forEach(l -> l.beforeCreateListColumns(columnsArgs));
        List<ListField> listFields = columnsArgs.getListColumns().stream().map(c -> new ListField(c.getListFieldKey())).collect(Collectors.toList());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        billList.getCreateListDataProviderListeners().forEach(l -> l.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setListFields(listFields);

        SetFilterEvent filterEvent = new SetFilterEvent(billList, new ArrayList<>(((ListShowParameter) parameter).getQFilters()));
        listPlugins().forEach(p -> p.setFilter(filterEvent));
        billList.getSetFilterListeners().forEach(l -> l.setFilter(filterEvent));
        if (billList.getFilter() != null) {
            filterEvent.getQFilters().add(billList.getFilter());
        }
        filterColumns.stream().filter(c -> !c.getDefaultValues().isEmpty())
                .forEach(c -> filterEvent.getQFilters().add(new QFilter(c.getFieldName(), "in", c.getDefaultValues())));
        billList.getQueryFilterParameter().getQFilters().clear();
        billList.getQueryFilterParameter().getQFilters().addAll(filterEvent.allQFilters());
        DynamicObjectCollection rows = provider.getData(listEntity, filterEvent.allQFilters(), filterEvent.getOrderBy());
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(billList.getListModel(), rows);
        listPlugins().forEach(p -> p.beforePackageData(beforePackage));
        billList.getBeforePackageDataListeners().forEach(l -> l.beforePackageData(beforePackage));
        billList.getListModel().getQueryResult().setCollection(rows);

        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (ListField field : provider.getListFields()) {
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(field.getKey()), row, format(field, QFilter.resolve(row, field.getKey()), row));
                listPlugins().forEach(p -> p.packageData(e));
                billList.getPackageDataListeners().forEach(l -> l.packageData(e));
                shown.put(field.getKey(), e.getFormatValue());
            }
            shownRows.add(shown);
        }
    }

    private static Object format(ListField field, Object value, DynamicObject row) {
        if (!field.getValueMapItems().isEmpty() && value != null) {
            List<String> names = new ArrayList<>();
            for (String v : value.toString().split(",")) {
                field.getValueMapItems().stream().filter(i -> i.getValue().equals(v)).map(ValueMapItem::getName)
                        .forEach(n -> names.add(n.toString()));
            }
            return String.join(",", names);
        }
        Object shown = row.get(field.getKey());
        return shown instanceof DynamicObject ? FormHost.text(shown) : FormHost.text(shown == null ? value : shown);
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    /** Selects rows by id, by number, or by position "#n". */
    public void select(List<String> keys) {
        getBillList().select(keys);
    }

    /** The lookup list returns its selected rows to the form that opened it, and closes. */
    public void returnLookupData() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getBillList().getSelectedRows());
        returnDataToParent(rows);
        close();
    }

    @Override
    public void showOperationResult(OperationResult result) {
        result.getValidateResult().getErrorMessages().forEach(m -> host.print("error: " + m));
    }

    @Override
    public void show() {
        host.print("list: " + getBillFormId() + " (" + shownRows.size() + " rows, selected " + getBillList().getSelectedRows() + ")");
        if (metadata != null && metadata.entity != null) {
            metadata.fields.keySet().forEach(k -> host.print("  " + k + " = " + FormHost.text(getModel().getValue(k))));
        }
        filterColumns.forEach(c -> host.print("  filter " + c.getFieldName() + " " + c.getDefaultValues()));
        shownRows.forEach(r -> host.print("  " + r));
        getEnabled().forEach((k, v) -> host.print("  " + k + (v ? " enabled" : " disabled")));
        getVisible().forEach((k, v) -> host.print("  " + k + (v ? " visible" : " hidden")));
        showControls();
    }

}
