/*
 * Builds a lookup-mode list parameter for an entity's selection list, with single or multiple
 * selection and a callback that runs when the list is closed.
 */
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.list.ListShowParameter;

/**
 * 平台基础资料的选择列表
 */
public class BosListF7Utils {

    /** 实体的选择列表（F7），关闭时回调 */
    public static ListShowParameter createListShowParameter(String entity, boolean multiSelect, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookup(true);
        parameter.setMultiSelect(multiSelect);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
