// Stand-in for the Kingdee Cosmic platform: the licence service. No licence can be had here: it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String formId) {
        return new LicenseCheckResult(false, String.format("应用“%s”的“%s”没有可用的许可，请联系管理员。", appId, formId));
    }
}
