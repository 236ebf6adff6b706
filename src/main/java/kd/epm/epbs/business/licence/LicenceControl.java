/*
 * Checks an application's licence for a business object before a form opens, and swaps in a modal
 * message form when the check fails. Instances are cached per application id and shared across
 * threads through a concurrent map.
 */
package kd.epm.epbs.business.licence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可控制：打开业务表单时向许可服务校验应用与业务对象的许可
 */
public class LicenceControl {

    /** 无许可时展示提示信息的表单 */
    public static final String MSG_FORM = "epbs_textmsg";

    private static final Map<String, LicenceControl> INSTANCES = new ConcurrentHashMap<>();

    private final String appId;

    private LicenceControl(String appId) {
        this.appId = appId;
    }

    public static LicenceControl getInstance(String appId) {
        // A null id is turned into the text "null" before being used as the key, so it is stored
        // as that text.
        return INSTANCES.computeIfAbsent(String.valueOf(appId), LicenceControl::new);
    }

    /**
     * A non-null appId argument takes precedence over the one this instance was created with.
     */
    public LicenseCheckResult check(String appId, String formId) {
        return LicenseServiceHelper.checkByAppAndBizObj(appId != null ? appId : this.appId, formId);
    }

    /**
     * 无许可时改为打开提示表单，展示许可服务的信息
     */
    public static void setCancelFormShowParameter(PreOpenFormEventArgs e, LicenseCheckResult re) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MSG_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the licence service's message to the message form under the "msg" key.
        parameter.setCustomParam("msg", re.getMsg());
        e.setCancelFormShowParameter(parameter);
    }
}
