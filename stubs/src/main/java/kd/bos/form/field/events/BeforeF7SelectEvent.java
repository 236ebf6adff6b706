// Stand-in for the Kingdee Cosmic platform: a basic-data field is about to open its lookup list; a plug-in may filter or cancel.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final ListShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        formShowParameter.getQFilters().add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return formShowParameter.getQFilters();
    }

    /** "click" when the user clicked the lookup button, "getLookUpList" when the field looks up typed text */
    public String getSourceMethod() {
        return "click";
    }

    public void setCustomQFilters(List<QFilter> filters) {
        formShowParameter.getQFilters().clear();
        formShowParameter.getQFilters().addAll(filters);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
