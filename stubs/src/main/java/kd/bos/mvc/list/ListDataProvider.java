// Stand-in for the Kingdee Cosmic platform: reads the rows of a list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ListDataProvider {
    private List<ListField> listFields = new ArrayList<>();

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public DynamicObjectCollection getData(String entity, List<QFilter> filters, String orderBy) {
        return new DynamicObjectCollection(Query.type(entity), null,
                Query.load(entity, filters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy));
    }
}
