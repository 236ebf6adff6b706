/*
 * Helpers for picking data roles and for guarding role actions by the user's model admin rights.
 * openSelectDataRoleF7Page opens a tree-list F7 of roles under role groups. Its filter comes from
 * getDataPermRoleF7QFilter, which keeps type 0 roles and drops roles linked in epbs_dataperm_tree
 * to models outside the user's limited model set. checkRoleUseNoPerms returns a localized message
 * when the user manages no models or when a role is tied to an unmanaged model. checkRoleUsePerm
 * shows that message as an error, and openAssignUserForm opens the role-to-user page only when the
 * check passes.
 */
package kd.epm.epbs.formplugin.permission.data.f7;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

public class DataRoleF7Helper {

    /**
     * Close-callback id that the calling plugin receives when the role F7 closes.
     */
    public static final String DATAROLE_CLOSEID = "datarolef7";



    /**
     * 打开角色选择F7
     */
    public static void openSelectDataRoleF7Page(AbstractFormPlugin formPlugin,Object[] pkIds, boolean isMuilt){
        TreeListF7Context context=new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role");
        context.setSelectFields("id,name,number");
        context.setTreeBuilderClazz(NoParentDynamicTreeBuilder.class.getName());
        context.setRootQueryAllChilds(true);
        TreeListSelectedF7Helper.createListShowParameter("epbs_dataperm_rolef7",context,
                listShowParameter -> {
                    listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, DATAROLE_CLOSEID));
                    listShowParameter.setMultiSelect(isMuilt);
                    // Preselects rows only when ids are given; null or an empty array opens with
                    // nothing selected.
                    if(pkIds!=null && pkIds.length>0) {
                        listShowParameter.setSelectedRows(pkIds);
                    }
                    // The permission filter is added to the list's own filters before the form is
                    // shown.
                    listShowParameter.getListFilterParameter().getQFilters().add(getDataPermRoleF7QFilter());
                    formPlugin.getView().showForm(listShowParameter);
        });
    }

    /**获取数据角色的过滤条件
     */
    public static QFilter getDataPermRoleF7QFilter(){
        QFilter qf=new QFilter("id","not in",getNoPermDataRoleIds());
        qf.and("type","=","0");
        return qf;
    }

    public static Collection<Long> getNoPermDataRoleIds(){
        Set<Long> limitedModelListByUser = ModelPermHelper.getLimitedModelListByUser(new AppTypeEnum[] {});
        // Example: with managed models {1,2}, a tree row with model 3 and role_id 7 yields 7. Role
        // 7 is then hidden from the F7 even if it is also linked to model 1.
        QFilter qf=new QFilter("model","not in",limitedModelListByUser);
        qf.and("entitynumber","=","epbs_model");
        DynamicObjectCollection dys=QueryServiceHelper.query("epbs_dataperm_tree","id,role_id",qf.toArray());
        return dys.stream().map(e->e.getLong("role_id")).collect(Collectors.toSet());
    }


    /**
     * 检查角色是否存在体系无管理权限的情况
     */
    public static Optional<String> checkRoleUseNoPerms(Collection<Long> roleIds) {
        Set<Long> adminModelIds = ModelPermHelper.getLimitedModelListByUser(new AppTypeEnum[] {});
        // An empty managed-model set rejects every role at once, with no query.
        if(!adminModelIds.isEmpty()){
            QFilter qFilter;
            Map<Long, List<Long>> collect;
            //检查角色所在体系中是否有无管理权限的体系
            qFilter = new QFilter("role","in",roleIds);
            qFilter.and("entitynumber","=","epbs_model");
            // Only model links outside the managed set are kept and grouped by model id. Only the
            // keys are used afterwards, to look up model names for the message.
            collect = QueryServiceHelper.query("epbs_dataperm_tree","model,role_id",qFilter.toArray())
                    .stream().filter(e-> !adminModelIds.contains(e.getLong("model")))
                    .collect(Collectors.groupingBy(dy->dy.getLong("model"),
                            Collectors.mapping(e->e.getLong("role_id"),Collectors.toList())));
            if(!collect.isEmpty()){
                String msg=QueryServiceHelper.query("epbs_model","name",
                        new QFilter("id","in",collect.keySet()).toArray()).stream().map(e->e.getString("name")).collect(Collectors.joining(","));
                return Optional.of(ResManager.loadKDString("角色存在体系【%s】无管理权，无操作权限。","DataRoleF7Helper_1","epm-epbs-formplugin",msg));
            }
        }else{
            return Optional.of(ResManager.loadKDString("角色无管理权，无操作权限。","DataRoleF7Helper_2", "epm-epbs-formplugin"));
        }
        // Empty means every model linked to the roles is managed, or the roles have no model link.
        return Optional.empty();
    }

    public static Optional<String> checkRoleUseNoPerm(long roleId) {
        return checkRoleUseNoPerms(Collections.singleton(roleId));
    }

    /**
     * Returns true when allowed; on denial it shows the message as an error and returns false.
     */
    public static boolean checkRoleUsePerm(long roleId, IFormView view){
        Optional<String> optional = checkRoleUseNoPerm(roleId);
        if(optional.isPresent()) {
            view.showErrorNotification(optional.get());
        }
        return !optional.isPresent();
    }

    /**
     * 打开给角色分配用户的界面
     */
    public static void openAssignUserForm(boolean isGroup, String itemKey, Long dataRoleId,
                                           AbstractFormPlugin plugin) {
        // No form opens when the check fails; the user only sees the error notification.
        if(checkRoleUsePerm(dataRoleId,plugin.getView())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setFormId("epbs_dataperm_role2user");
            formShowParameter.setHasRight(true);
            // The role-to-user page reads isGroup and datarole from these custom parameters, and
            // itemKey comes back as the close-callback id.
            formShowParameter.setCustomParam("isGroup", isGroup);
            formShowParameter.setCustomParam("datarole", dataRoleId);
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, itemKey));
            plugin.getView().showForm(formShowParameter);
        }
    }


}
