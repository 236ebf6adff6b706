/*
 * Replaces the saved permission settings of one model, app and permission type. genDys builds new
 * epbs_auth_set records from AuthBizBean rows into the shared dys list; save then deletes every
 * old record for the same key, saves the new ones and, for a non-zero model, removes
 * data-permission records of groups that disappeared. genDys must run before save, otherwise save
 * deletes the old records and writes nothing.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;

/**
 * 保存体系（0 为应用的默认设置）一种权限类型的权限设置：每种授权方式一条记录，每行的各项为分录；
 * 删去的行（分组）在该体系的数据权限记录一并删除
 */
public class AuthSetSaveOp {

    private static final String AUTH_SET = "epbs_auth_set";

    private final long modelId;

    private final String appnum;

    private final AuthTypeEnum authType;

    private final List<DynamicObject> dys = new ArrayList<>();

    public AuthSetSaveOp(long modelId, String appnum, AuthTypeEnum authType) {
        this.modelId = modelId;
        this.appnum = appnum;
        this.authType = authType;
    }

    /** 由各授权方式生成要保存的记录 */
    public AuthSetSaveOp genDys(List<AuthBizBean> beans) {
        // Clearing lets the object be reused: repeated calls do not pile up records.
        dys.clear();
        for (AuthBizBean bean : beans) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(AUTH_SET);
            dy.set("model", modelId);
            dy.set("appnum", appnum);
            dy.set("authtype", authType.getType() + "");
            dy.set("authbiz", bean.getAuthbiz());
            dy.set("enable", "1");
            DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
            // seq runs 1, 2, 3 across all groups of one bean, not per group, so entry order
            // follows the map's insertion order.
            int seq = 0;
            for (Map.Entry<Long, AuthSetRowBean> row : bean.getDatas().entrySet()) {
                for (AuthSetDetailBean detail : row.getValue().getDetails()) {
                    DynamicObject entry = entries.addNew();
                    entry.set("group", row.getKey());
                    entry.set("entitynumber", detail.getEntityNumber());
                    entry.set("dimnumber", detail.getDimNumber());
                    entry.set("seq", ++seq);
                    // Every entry of a group repeats the group's flag; queryAuthSets reads it back
                    // per entry.
                    entry.set("hasperm", row.getValue().isHasPerm());
                }
            }
            dys.add(dy);
        }
        // Returns itself so a call can chain straight into save().
        return this;
    }

    public void save() {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("appnum", "=", appnum);
        qf.and("authtype", "=", authType.getType() + "");
        DynamicObject[] olds = BusinessDataServiceHelper.load(AUTH_SET, "id,entryentity.group", qf.toArray());
        // Groups are compared as the strings read from the group field.
        Set<String> removedGroups = new HashSet<>();
        for (DynamicObject old : olds) {
            old.getDynamicObjectCollection("entryentity").forEach(e -> removedGroups.add(e.getString("group")));
        }
        // Removing groups kept in the new records leaves only the dropped ones: old {1,2,3} and
        // new {2,3,4} leave {1}.
        dys.forEach(dy -> dy.getDynamicObjectCollection("entryentity").forEach(e -> removedGroups.remove(e.getString("group"))));

        // Old records are deleted by id before the new ones are saved, so the key does not end up
        // holding both sets.
        DeleteServiceHelper.delete(AUTH_SET, new QFilter("id", "in",
                java.util.Arrays.stream(olds).map(DynamicObject::getPkValue).collect(Collectors.toList())).toArray());
        SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
        // Model 0 holds the app defaults, so groups dropped there leave data-permission records
        // untouched.
        if (modelId != 0L && !removedGroups.isEmpty()) {
            DeleteServiceHelper.delete("epbs_dataperm_assign",
                    new QFilter("model", "=", modelId).and("authgroup", "in", removedGroups).toArray());
        }
    }
}
