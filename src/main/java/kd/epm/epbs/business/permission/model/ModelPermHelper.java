/*
 * Manages model administrators in epbs_model_admin and model-scoped permission checks.
 * createModelAdmin records a model's creator once, getAdminModelIds lists the models a user
 * administers, and getLimitedModelListByUser narrows the current user's models to those tied to
 * given apps; checkPermission passes the model-scoped check for the current user to the permission
 * service.
 */
package kd.epm.epbs.business.permission.model;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;

/**
 * 体系权限：体系管理员（epbs_model_admin）
 */
public class ModelPermHelper {

    private static final String MODEL_ADMIN = "epbs_model_admin";

    /**
     * 体系的创建人成为体系管理员（已是管理员则不重复创建）
     */
    public static void createModelAdmin(DynamicObject model) {
        DynamicObject creator = model.getDynamicObject("creator");
        // A model without a creator gets no admin.
        if (creator == null) {
            return;
        }
        QFilter filter = new QFilter("model.id", "=", model.getPkValue()).and("user.id", "=", creator.getPkValue());
        // An existing admin record for this creator and model means nothing is written, so calling
        // again adds no duplicate.
        if (QueryServiceHelper.exists(MODEL_ADMIN, filter.toArray())) {
            return;
        }
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject(MODEL_ADMIN);
        admin.set("model", model);
        admin.set("user", creator);
        admin.set("usertype", "bos_user");
        admin.set("type", ModelAdminTypeEnum.CREATOR.getType());
        // 管理的应用：体系所属的应用和 EPBS，首尾带逗号（",bgm,epbs,"）
        String appNums = model.getString("appnums");
        // A null or empty appnums yields ",epbs,".
        admin.set("appnums", "," + (appNums == null || appNums.isEmpty() ? "" : appNums + ",") + "epbs,");
        SaveServiceHelper.save(new DynamicObject[]{admin});
    }

    /**
     * 用户管理的体系
     */
    public static Set<Long> getAdminModelIds(long userId) {
        // The set drops duplicates when a user administers one model through several records.
        return QueryServiceHelper.query(MODEL_ADMIN, "model.id modelid", new QFilter("user.id", "=", userId).toArray())
                .stream().map(a -> a.getLong("modelid")).collect(Collectors.toSet());
    }

    /**
     * 当前用户管理的、属于这些应用（来源应用或所属应用之一）的体系；不指定应用时为全部体系
     */
    public static Set<Long> getLimitedModelListByUser(AppTypeEnum... appTypes) {
        // Null app types are dropped; passing only nulls leaves an empty list, so no model matches
        // below.
        List<String> appNums = Arrays.stream(appTypes).filter(a -> a != null).map(AppTypeEnum::getAppNum).collect(Collectors.toList());
        Set<Long> adminModelIds = getAdminModelIds(RequestContext.get().getCurrUserId());
        // Skips the model query when the user administers nothing.
        if (adminModelIds.isEmpty()) {
            return adminModelIds;
        }
        // With no app types every administered model passes; otherwise the source app or any
        // comma-separated piece of appnums must match, e.g. ",a,b," splits into "", "a" and "b",
        // so an app number "b" matches.
        return QueryServiceHelper.query("epbs_model", "id,srcappnum,appnums", new QFilter("id", "in", adminModelIds).toArray()).stream()
                .filter(m -> appTypes.length == 0 || appNums.contains(m.getString("srcappnum"))
                        || Arrays.stream(m.getString("appnums").split(",")).anyMatch(appNums::contains))
                .map(m -> m.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 当前用户在体系中是否有该功能权限项
     */
    public static boolean checkPermission(long modelId, String appId, String entity, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), modelId, appId, entity, permItemId);
    }
}
