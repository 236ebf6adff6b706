// Stand-in for the Kingdee Cosmic platform: builds the parameter of an entity's selection list (F7).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int selectType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookup(true);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
