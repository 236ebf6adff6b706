/*
 * Builds the system-selection scope for the current user and applies it to the selection list. It
 * also checks whether a system still exists and supplies the message shown when it does not. The
 * scope is built in createTempModelF7Ctx and then handed to handleModelShowParam, which both
 * passes it to the list and filters by it.
 */
package kd.epm.epbs.business.bd.model;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 体系列表与体系选择
 */
public class ModelListHelper {

    /**
     * 当前用户在页面所属应用下可选的体系：管理员可选全部，其他用户只能选自己管理的体系
     */
    public static ModelF7ParamContext createModelF7Ctx(IFormView view) {
        return createTempModelF7Ctx(view.getFormShowParameter());
    }

    /** 按页面的打开参数（所属应用）取可选的体系范围 */
    public static ModelF7ParamContext createTempModelF7Ctx(FormShowParameter parameter) {
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        String appId = parameter.getAppId();
        // Limits to the opening application only when one is given and it is not this application
        // itself; otherwise systems of all applications remain selectable.
        if (StringUtils.isNotEmpty(appId) && !AppTypeEnum.EPBS.getAppNum().equals(appId)) {
            ctx.setQueryAppTypes(Collections.singleton(appId));
        }
        long userId = RequestContext.get().getCurrUserId();
        // The managed system ids are always loaded, but they only restrict the choice when the
        // user is not an administrator.
        ctx.setLimitedModelIds(ModelPermHelper.getAdminModelIds(userId));
        ctx.setOnlyManager(!PermissionServiceHelper.isAdminUser(userId));
        return ctx;
    }

    /** 体系仍存在 */
    public static boolean check(Long modelId) {
        // A null id returns false without querying.
        return modelId != null && kd.bos.servicehelper.QueryServiceHelper.exists("epbs_model", new kd.bos.orm.query.QFilter("id", "=", modelId).toArray());
    }

    public static String getDelMessage() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("体系已被删除，请刷新后重试。", "ModelListHelper_0", "epm-epbs-business");
    }

    /**
     * 体系选择列表：带上选择范围（列表插件据此判断权限列），并按范围过滤
     */
    public static void handleModelShowParam(ListShowParameter parameter, ModelF7ParamContext ctx) {
        // The scope is sent as serialized bytes and also turned into a filter, so the list plugin
        // and the query see the same scope.
        parameter.setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
        parameter.getQFilters().add(ctx.genQFilter());
    }
}
