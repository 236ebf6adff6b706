package kd.epm.epbs.business.permission.model;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;

/**
 * 体系权限：体系管理员（epbs_modeladmin）
 */
public class ModelPermHelper {

    private static final String MODEL_ADMIN = "epbs_modeladmin";

    /**
     * 体系的创建人成为体系管理员（已是管理员则不重复创建）
     */
    public static void createModelAdmin(DynamicObject model) {
        DynamicObject creator = model.getDynamicObject("creator");
        if (creator == null) {
            return;
        }
        QFilter filter = new QFilter("model.id", "=", model.getPkValue()).and("user.id", "=", creator.getPkValue());
        if (QueryServiceHelper.exists(MODEL_ADMIN, filter.toArray())) {
            return;
        }
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject(MODEL_ADMIN);
        admin.set("model", model);
        admin.set("user", creator);
        admin.set("usertype", "bos_user");
        admin.set("type", ModelAdminTypeEnum.MANAGER.getType());
        SaveServiceHelper.save(new DynamicObject[]{admin});
    }

    /**
     * 用户管理的体系
     */
    public static Set<Long> getAdminModelIds(long userId) {
        return QueryServiceHelper.query(MODEL_ADMIN, "model.id modelid", new QFilter("user.id", "=", userId).toArray())
                .stream().map(a -> a.getLong("modelid")).collect(Collectors.toSet());
    }
}
