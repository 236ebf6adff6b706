/*
 * Writes one function-permission log row per role when roles are enabled or disabled. The first
 * logHandler looks up each role's number and name by id and hands the pairs to the second
 * overload. The second picks the enable or disable operation name and saves all rows in one batch
 * under the fixed role model id.
 */
package kd.epm.epbs.business.log.funperm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 角色启用、禁用后记体系功能权限日志（角色不属于某个体系，记在角色日志的体系下）
 */
public class RoleStatusChangeHandler {

    /** 角色日志的体系id，与角色编辑、功能权限日志列表一致 */
    private static final long ROLE_MODEL_ID = 17299999999L;

    public static void logHandler(Set<Object> roleIds, boolean enable, String appId) {
        // A set of pairs merges roles with identical number and name, so each such pair yields a
        // single row.
        Set<Pair<String, String>> roles = new HashSet<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "number,name",
                new QFilter[]{new QFilter("id", "in", roleIds)})) {
            roles.add(Pair.of(role.getString("number"), role.getString("name")));
        }
        logHandler(appId, roles, enable);
    }

    /**
     * @param roles 角色的编码与名称
     */
    public static void logHandler(String appId, Set<Pair<String, String>> roles, boolean enable) {
        // The operation name is resolved once and shared by every row.
        String operation = (enable ? FunctionPermLogMultiLangEnum.Role_Enable : FunctionPermLogMultiLangEnum.Role_Disable).getOperateName();
        List<DynamicObject> logs = new ArrayList<>(roles.size());
        for (Pair<String, String> role : roles) {
            logs.add(FunctionPermLogHelper.newRolePermLog(ROLE_MODEL_ID, role.getKey(), role.getValue(), operation, appId));
        }
        FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
    }
}
