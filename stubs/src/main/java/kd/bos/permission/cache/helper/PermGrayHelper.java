// Stand-in for the Kingdee Cosmic platform: the gray-release forms of the permission trees; this machine runs no gray release.
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppInfo;
import kd.bos.form.FormConfig;

public class PermGrayHelper {

    public static AppInfo findGrayAppInfoById(String appId) {
        return null;
    }

    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        return new ArrayList<>();
    }
}
