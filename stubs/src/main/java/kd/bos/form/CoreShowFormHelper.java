// Stand-in for the Kingdee Cosmic platform: builds the parameter of an entity's selection list (F7).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        return ShowFormHelper.createShowListForm(entity, multiSelect, 0);
    }
}
