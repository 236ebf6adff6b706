package kd.epm.epbs.business.permission.util;

import java.util.function.Consumer;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.enums.AuthTypeEnum;

/**
 * 权限集（epbs_auth_set）
 */
public class AuthSetUtils {

    public static final String AUTH_SET_FORM = "epbs_auth_set_form";

    /** 打开一种权限类型的权限集设置界面 */
    public static void openF7(IFormView view, CloseCallBack closeCallBack, AuthTypeEnum authType) {
        openF7(view, closeCallBack, authType, p -> { });
    }

    /** 打开一种权限类型的权限集设置界面，setter 补充界面参数 */
    public static void openF7(IFormView view, CloseCallBack closeCallBack, AuthTypeEnum authType, Consumer<FormShowParameter> setter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(AUTH_SET_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("authtype", authType.getType() + "");
        parameter.setCloseCallBack(closeCallBack);
        setter.accept(parameter);
        view.showForm(parameter);
    }
}
