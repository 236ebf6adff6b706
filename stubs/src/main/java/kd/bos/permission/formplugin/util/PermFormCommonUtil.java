// Stand-in for the Kingdee Cosmic platform: helpers of the permission forms: extension apps, the standard blacklist,
// runtime form names.
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PermFormCommonUtil {

    /** the apps that extend an app (none here) */
    public static List<String> getAllExtAppId(String appId) {
        return new ArrayList<>();
    }

    /** the app's forms on the standard blacklist (none here) */
    public static List<String> getFormNumsByAppFromStdBlackList(String appId) {
        return new ArrayList<>();
    }

    public static String getRuntimeFormName(String formNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formNumber);
        return type == null ? formNumber : type.getDisplayName().getLocaleValue();
    }
}
