// Stand-in for the Kingdee Cosmic platform: function permissions, answered from the permission rows in the database
// (direct user permissions perm_userperm, user roles perm_userrole, role permissions perm_roleperm) and the user's own row.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        return Query.load("bos_user", new QFilter("id", "=", userId).toArray(), null).stream()
                .anyMatch(u -> u.getBoolean("isadmin"));
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return check(userId, null, appId, entity, permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItemId) {
        return check(userId, null, appId, entity, permItemId);
    }

    /** The permission in one model (the model is the dimension of EPM's function permissions). */
    public static boolean checkPermission(long userId, long modelId, String appId, String entity, String permItemId) {
        return check(userId, modelId, appId, entity, permItemId);
    }

    private static boolean check(long userId, Long modelId, String appId, String entity, String permItemId) {
        if (isAdminUser(userId)) {
            return true;
        }
        QFilter user = new QFilter("user.id", "=", userId);
        if (modelId != null) {
            user.and("org.id", "=", modelId);
        }
        boolean direct = Query.load("perm_userperm", user.toArray(), null).stream()
                .anyMatch(p -> grants(p.getString("app"), p.getString("entity"), p.getString("permitem"), appId, entity, permItemId));
        if (direct) {
            return true;
        }
        List<String> roleIds = Query.load("perm_userrole", user.toArray(), null).stream()
                .map(r -> r.getString("role.id")).collect(Collectors.toList());
        if (roleIds.isEmpty()) {
            return false;
        }
        for (DynamicObject rolePerm : Query.load("perm_roleperm", new QFilter("roleid", "in", roleIds).toArray(), null)) {
            for (DynamicObject detail : rolePerm.getDynamicObjectCollection("entryentity")) {
                if (grants(detail.getString("bizappid"), detail.getString("entitytypeid"), detail.getString("permitemid"), appId, entity, permItemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean grants(String rowApp, String rowEntity, String rowItem, String appId, String entity, String permItemId) {
        return (rowApp == null || rowApp.isEmpty() || Objects.equals(rowApp, appId))
                && Objects.equals(rowEntity, entity) && Objects.equals(rowItem, permItemId);
    }
}
