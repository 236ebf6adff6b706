/*
 * Resolves a button's permission item from app configuration and checks it for the current user.
 * check treats an unregistered button as allowed, and passes modelId to the permission service
 * only when the page's entity is scoped by model.
 */
package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

/**
 * 按钮权限项：应用配置中以 permitem.&lt;业务对象&gt;.&lt;按钮&gt;=&lt;权限项id&gt; 登记
 */
public class PermItemHelper {

    /**
     * Shared instance; the class holds no per-call state.
     */
    public static final PermItemHelper SERVICE = new PermItemHelper();

    private static final String PREFIX = "permitem.";

    public PermItemBean getPermItemBean(IFormView view, String btnKey) {
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            return null;
        }
        String formId = view.getEntityId();
        // The key joins prefix, entity and button, e.g. entity "x" and button "y" give
        // "permitem.x.y".
        String permItemId = ConfigurationContext.INSTANCE.loadByAppNum(appId).get(PREFIX + formId + "." + btnKey);
        return StringUtils.isEmpty(permItemId) ? null : new PermItemBean(permItemId, formId);
    }

    /**
     * 当前用户是否有按钮的权限；未登记权限项的按钮不校验。按体系控制的页面在体系内校验
     */
    public boolean check(IFormView view, String btnKey, long modelId) {
        PermItemBean bean = getPermItemBean(view, btnKey);
        if (bean == null) {
            // No app id or no configured item means the button is not checked.
            return true;
        }
        long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        if (EpbsFuncPermHelper.isModelDimType(view)) {
            return PermissionServiceHelper.checkPermission(userId, modelId, appId, bean.getTarFormId(), bean.getPermItemId());
        }
        return PermissionServiceHelper.checkPermission(userId, appId, bean.getTarFormId(), bean.getPermItemId());
    }
}
