/*
 * Default methods for form plugins that gate a button or operation on a permission item.
 * checkOperationPerm skips EB and CM apps, looks up the permission item bound to the key, and
 * throws when a model-scoped page has no model id. It then throws a message naming the target form
 * and permission item when the permission check fails. Implementers supply the view and, on model
 * pages, the model id.
 */
package kd.epm.epbs.formplugin;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.business.permission.funcPerm.PermItemHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * @desc: 权限点校验扩展接口
 */
public interface IPermItemCheckListener {

    IFormView getView();

    /**
     * 0 means no model is selected; a model-scoped page that keeps this default makes
     * checkOperationPerm throw whenever the key has a permission item.
     */
    default long getModelId() {
        return 0;
    }

    default boolean isModelFuncPage() {
        return EpbsFuncPermHelper.isModelDimType(getView());
    }

    default void checkOperationPerm(String btnKey) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // These apps return without any permission check.
        if (AppTypeEnum.isEbApp(appId) || AppTypeEnum.isCMApp(appId)) {
            return;
        }

        PermItemBean permItemBean = PermItemHelper.SERVICE.getPermItemBean(getView(), btnKey);
        // The missing-model check comes before the permission check, so it wins even when the user
        // would lack the permission.
        if (permItemBean != null && isModelFuncPage() && Objects.equals(getModelId(), 0L)) {
            throw new KDBizException(ResManager.loadKDString("未选择体系或体系已被删除，请选择体系。", "IPermItemCheckListener_1", "epm-epbs-formplugin", new Object[0]));
        }

        if (!PermItemHelper.SERVICE.check(getView(), btnKey, getModelId()) && permItemBean != null) {
            String permItemName = kd.bos.permission.cache.helper.PermItemHelper.getPermItemNameById(permItemBean.getPermItemId());
            String tarFormId = permItemBean.getTarFormId();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(tarFormId);
            // When the target form has no entity metadata, a failed check ends without an
            // exception.
            if (dataEntityType != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "IPermItemCheckListener_2", "epm-epbs-formplugin", new Object[0]), dataEntityType.getDisplayName(), permItemName));
            }
        }
    }
}
