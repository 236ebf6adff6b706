/*
 * Base-data controller for role F7 lookups that adds nothing to the core filter and adds the role
 * group name as an extra fuzzy-search field.
 */
package kd.epm.epbs.formplugin.permission.data.f7;

import kd.bos.base.IBasedataController;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * 角色f7自定义控制f7插件
 *
 */
public class DataRoleCustomF7Plugin  implements IBasedataController {

    private static final long serialVersionUID = -510056615902354542L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent baseDataCustomControllerEvent) {
    }

    @Override
    public void addFuzzySearchField(AddFuzzySearchEvent addFuzzySearchEvent) {
        // Keeps the interface's default fuzzy-search fields first, then appends group.name with a
        // localized label.
        IBasedataController.super.addFuzzySearchField(addFuzzySearchEvent);
        addFuzzySearchEvent.addItem("group.name", ResManager.loadKDString("角色分组","DataRoleCustomF7Plugin_1","epm-epbs-formplugin"), 156f);
    }

}
