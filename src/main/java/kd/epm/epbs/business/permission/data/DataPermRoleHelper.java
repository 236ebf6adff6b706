/*
 * Opens the data-role editor and the user or user-group role assignment dialog, and copies or
 * deletes data roles together with their epbs_dataperm_tree and epbs_dataperm_assign records.
 * copyRole duplicates the role row first, then the tree records, then the assignment records,
 * pointing each copied assignment at the copy of its tree record; delete removes dependent records
 * before the role rows.
 */
package kd.epm.epbs.business.permission.data;

import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.entity.LocaleString;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

/**
 * 数据角色（epbs_dataperm_role）：打开数据角色编辑界面、用户分配数据角色界面
 */
public class DataPermRoleHelper {

    public static final String ROLE_FORM = "epbs_dataperm_role";

    public static final String USER_ASSIGN_ROLE_FORM = "epbs_userassigndatarole";

    /**
     * 打开数据角色编辑界面，关闭时回调 actionId；同一角色只打开一个界面
     * @param roleId 编辑的角色（新增时为空）
     * @param setter 设置界面参数
     */
    public static void openDataPermRoleEdit(AbstractFormPlugin plugin, String actionId, Long roleId, Consumer<FormShowParameter> setter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ROLE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        // A new role (null id) gets no fixed page id, so each new-role open is a separate page.
        if (roleId != null) {
            parameter.setPageId(plugin.getView().getPageId() + ROLE_FORM + roleId);
        }
        // setter runs after the defaults, so it can override form id, show type or callback.
        setter.accept(parameter);
        plugin.getView().showForm(parameter);
    }

    /**
     * 用户、用户组的直接数据权限以其id为数据角色id
     */
    public static boolean existsRole(long roleId) {
        return QueryServiceHelper.exists(ROLE_FORM, new QFilter("id", "=", roleId).toArray());
    }

    /**
     * 打开给用户或用户组分配数据角色的界面
     */
    public static void openUserAssignDataRolePage(ModelUserTypeEnum type, long authTypeId, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(USER_ASSIGN_ROLE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Any type other than USER is sent as "usergroup".
        parameter.setCustomParam("authType", type == ModelUserTypeEnum.USER ? "user" : "usergroup");
        parameter.setCustomParam("authTypeId", String.valueOf(authTypeId));
        // The close callback's action id is the form id itself.
        parameter.setCloseCallBack(new CloseCallBack(plugin, USER_ASSIGN_ROLE_FORM));
        plugin.getView().showForm(parameter);
    }

    /** 角色的体系、权限与用户所在的实体 */
    private static final String[] ROLE_PARTS = {"epbs_dataperm_tree", "epbs_dataperm_assign"};

    /**
     * 复制角色：编码、名称加 _copy，连同它的体系与权限，返回新角色的 id
     */
    public static Long copyRole(Long roleId) {
        DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, ROLE_FORM);
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ROLE_FORM);
        // Every property except id is copied, and the id read back after saving is the new role's.
        role.getDynamicObjectType().getProperties().forEach(p -> {
            if (!"id".equals(p.getName())) {
                copy.set(p.getName(), role.get(p.getName()));
            }
        });
        // For example number "R01" becomes "R01_copy".
        copy.set("number", role.getString("number") + "_copy");
        copy.set("name", new LocaleString(role.getString("name") + "_copy"));
        SaveServiceHelper.save(new DynamicObject[]{copy});
        Long newRoleId = copy.getLong("id");
        // 权限记录指向复制出的体系记录
        java.util.Map<Long, Long> treeIds = new java.util.HashMap<>();
        // The order of ROLE_PARTS matters: tree records are copied first so treeIds (old tree id
        // to new tree id) is filled before assignment rows need it.
        for (String part : ROLE_PARTS) {
            // Only ids are loaded here; each row is then loaded in full, one query per row.
            DynamicObject[] rows = BusinessDataServiceHelper.load(part, "id", new QFilter("role", "=", roleId).toArray());
            DynamicObject[] copies = new DynamicObject[rows.length];
            for (int i = 0; i < rows.length; i++) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(rows[i].getPkValue(), part);
                DynamicObject rowCopy = BusinessDataServiceHelper.newDynamicObject(part);
                row.getDynamicObjectType().getProperties().forEach(p -> {
                    if (!"id".equals(p.getName())) {
                        rowCopy.set(p.getName(), row.get(p.getName()));
                    }
                });
                rowCopy.set("role", newRoleId);
                if (rowCopy.containsProperty("permtree")) {
                    // Assignment rows are pointed at the copied tree record; an id not in the map
                    // is kept as it was.
                    rowCopy.set("permtree", treeIds.getOrDefault(row.getLong("permtree"), row.getLong("permtree")));
                }
                copies[i] = rowCopy;
            }
            SaveServiceHelper.save(copies);
            // Saving fills the copies' ids, paired with the originals by array index.
            for (int i = 0; i < rows.length; i++) {
                treeIds.put(rows[i].getLong("id"), copies[i].getLong("id"));
            }
        }
        return newRoleId;
    }

    /**
     * 删除角色，连同它的体系、权限与用户
     */
    public static void delete(Collection<Long> roleIds) {
        // Tree and assignment records go first, then role-user links, then the roles.
        for (String part : ROLE_PARTS) {
            DeleteServiceHelper.delete(part, new QFilter("role", "in", roleIds).toArray());
        }
        DeleteServiceHelper.delete("epbs_dataperm_roleuser", new QFilter("role", "in", roleIds).toArray());
        DeleteServiceHelper.delete(ROLE_FORM, new QFilter("id", "in", roleIds).toArray());
    }
}
