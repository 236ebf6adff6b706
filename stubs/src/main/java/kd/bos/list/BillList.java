// Stand-in for the Kingdee Cosmic platform: the grid of a list form: its rows, selection and listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.orm.query.QFilter;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.standin.Query;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListModel listModel = new ListModel();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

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
        return Query.type(((IListView) getView()).getBillFormId());
    }

    /** the entity whose records the list shows */
    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
