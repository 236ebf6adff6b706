/*
 * Carries one model's admin changes, the users to add and to remove keyed by user type, and
 * applies them to perm_userrole rows for a given role and dimension. Removals go first in a single
 * delete. Then each added user gets a new row unless a row for the same role, dimension and user
 * already exists, and the new rows are saved in one batch. Only ids under the bos_user key are
 * processed; other keys in the maps are ignored here.
 */
package kd.epm.epbs.business.permission.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 一个应用中体系管理员的变化：体系，新增与移除的管理员（用户类型 -> 用户或用户组 id），
 * 在 EPBS 中分配或收回体系管理员角色（perm_userrole），其他应用由其微服务处理
 */
public class ModelAdminAssignBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String USER = "bos_user";

    /** 体系维度类型 */
    public static final String MODEL_DIM_TYPE = "epbs_model";

    /** 组织维度的角色分配在根组织上 */
    public static final long ROOT_ORG_ID = 100000L;

    private Long modelId;

    private Map<String, List<Long>> addUsers;

    private Map<String, List<Long>> delUsers;

    public ModelAdminAssignBean(Long modelId, Map<String, List<Long>> addUsers, Map<String, List<Long>> delUsers) {
        this.modelId = modelId;
        this.addUsers = addUsers;
        this.delUsers = delUsers;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, List<Long>> getAddUsers() {
        return addUsers;
    }

    public Map<String, List<Long>> getDelUsers() {
        return delUsers;
    }

    /** 以体系为维度分配（收回）角色 */
    public void assignRoleWithModelDimType(String roleId) {
        // The model id serves as the dimension id. A null modelId throws NullPointerException on
        // unboxing.
        assign(roleId, MODEL_DIM_TYPE, modelId);
    }

    /** 以其他维度（如组织 bos_org）分配（收回）角色 */
    public void assignRole(String roleId, String dimType) {
        assign(roleId, dimType, ROOT_ORG_ID);
    }

    private void assign(String roleId, String dimType, long dimId) {
        // A missing bos_user key counts as an empty list, but a null map throws
        // NullPointerException.
        List<Long> del = delUsers.getOrDefault(USER, Collections.emptyList());
        if (!del.isEmpty()) {
            // Deleting before adding means a user who is in both lists ends up assigned, because
            // the add loop creates the row again.
            DeleteServiceHelper.delete("perm_userrole", filter(roleId, dimType, dimId).and("user", "in", del).toArray());
        }
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Long user : addUsers.getOrDefault(USER, Collections.emptyList())) {
            // The existence check on stored rows keeps a user who is already assigned from getting
            // a second row.
            if (QueryServiceHelper.exists("perm_userrole", filter(roleId, dimType, dimId).and("user", "=", user).toArray())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
            row.set("user", user);
            row.set("role", roleId);
            // The org column holds the dimension id, which is the model id or ROOT_ORG_ID.
            row.set("org", dimId);
            row.set("dimtype", dimType);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private QFilter filter(String roleId, String dimType, long dimId) {
        return new QFilter("role", "=", roleId).and("dimtype", "=", dimType).and("org", "=", dimId);
    }
}
