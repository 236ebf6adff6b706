// Stand-in for the Kingdee Cosmic platform: opens the list of an entity (billFormId).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private final List<QFilter> qFilters = new ArrayList<>();
    private Object[] selectedRows;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    /** the lookup's organisation: 0 for none */
    private long useOrgId;

    public void setShowApproved(boolean showApproved) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowFrequent(boolean showFrequent) {
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return new ListFilterParameter(qFilters);
    }

    public void setListFilterParameter(ListFilterParameter parameter) {
        List<QFilter> filters = new java.util.ArrayList<>(parameter.getQFilters());
        qFilters.clear();
        qFilters.addAll(filters);
    }

    /** the rows the lookup opens with selected */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setShowTitle(Boolean showTitle) {
    }

    private boolean isolationOrg;

    public void setLookup(boolean lookup) {
    }

    public void setBillListId(String billListId) {
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    /** Filters the list always applies. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
