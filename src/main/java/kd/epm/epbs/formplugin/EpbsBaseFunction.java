/*
 * Shared helpers for plugins that expose themselves through getPlugin: form custom parameters,
 * page cache flags, serialization wrappers, generic type lookup, field access and a license check
 * run before a form opens. Reads and writes go through getValue and setValue so DynamicPage
 * plugins keep their own values alongside the form model.
 */
package kd.epm.epbs.formplugin;

import java.lang.reflect.ParameterizedType;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public interface EpbsBaseFunction {

    String MODEL = "model";

    public AbstractFormPlugin getPlugin();

    default public String getModelSign() {
        return MODEL;
    }

    default public <T> T getFormCustomParam(String key) {
        return (T) getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    default public <T> T deSerializedBytes(String serial) {
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    default public String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }

    /**
     * 泛型class获取.
     * @param index 参数索引
     * @return the clazz
     */
    default public Class getClazz(int index) {
        // Works only when the runtime class directly extends a parameterized type; for class X
        // extends Base<A, B>, getClazz(1) returns B, while a raw superclass throws
        // ClassCastException.
        ParameterizedType superClass = (ParameterizedType) this.getClass().getGenericSuperclass();
        return (Class) superClass.getActualTypeArguments()[index];
    }

    /**
     * 获取模型字段值.
     * @param sign 字段标识
     * @return the value
     */
    default public Object getValue(String sign) {
        if (this instanceof DynamicPage) {
            // For DynamicPage plugins the value comes only from getDynamicValue; the form model is
            // not read.
            return ((DynamicPage) this).getDynamicValue(sign);
        }
        return getPlugin().getView().getModel().getValue(sign);
    }

    /**
     * 设置模型字段值.
     * @param sign  字段标识
     * @param value 字段值
     */
    default void setValue(String sign, Object value) {
    	setValue(sign, value, true);
    }

    default void setValue(String sign, Object value, boolean cachePage) {
        // The form model is always written first; DynamicPage plugins then also store the value,
        // with cachePage passed through, true from the two-argument form.
        getPlugin().getView().getModel().setValue(sign, value);
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).setDynamicValue(sign, value, cachePage);
        }
    }


    default boolean isTrueFlagInCache(String key) {
        String str = getPlugin().getPageCache().get(key);
        // Missing or empty entries read as false; Boolean.parseBoolean ignores case, so "TRUE" is
        // true and any other text such as "1" is false.
        return !StringUtils.isEmpty(str) && Boolean.parseBoolean(str);
    }

    default void cacheTrueOrFalseFlag(String key,boolean b){
        getPlugin().getPageCache().put(key, Boolean.toString(b));
    }

    default String getFormId(PreOpenFormEventArgs e){
        String formId = (((FormShowParameter)e.getSource()).getFormId());
        if (e.getFormShowParameter() instanceof ListShowParameter){
            // For list parameters whose source form id starts with "bos_", the list's bill form id
            // is used instead for the license check.
            if (formId.startsWith("bos_")){
                formId = ((ListShowParameter)e.getFormShowParameter()).getBillFormId();
            }
        }
        return formId;
    }

    /**
     * 打开业务表单时校验许可
     * @param e
     */
    default void licenseCheck(PreOpenFormEventArgs e){
        String appId = e.getFormShowParameter().getAppId();
        String formId = getFormId(e);
        LicenseCheckResult re = LicenceControl.getInstance(appId).check(appId, formId);
        // A null result counts as licensed; on failure the open is cancelled with the result's
        // message and LicenceControl adjusts the show parameter.
        if ( null != re && !re.getHasLicense() ) {
            e.setCancel(true);
            e.setCancelMessage(re.getMsg());
            LicenceControl.setCancelFormShowParameter(e, re);
        }
    }
}
