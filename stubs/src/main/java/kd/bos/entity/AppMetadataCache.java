// Stand-in for the Kingdee Cosmic platform: the apps of the platform's app metadata, read from bos_devportal_bizapp (t_meta_bizapp).
package kd.bos.entity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class AppMetadataCache {

    private static AppInfo info(DynamicObject app) {
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"), app.getString("bizcloud"));
    }

    private static DynamicObject app(String field, String value) {
        List<DynamicObject> apps = Query.load("bos_devportal_bizapp", new QFilter(field, "=", value).toArray(), null);
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** The app by its number; an app the metadata does not hold has no id. */
    public static AppInfo getAppInfo(String appNumber) {
        AppInfo info = info(app("number", appNumber));
        return info != null ? info : new AppInfo(null, appNumber, null);
    }

    public static AppInfo getAppInfoByNumber(String appNumber) {
        return getAppInfo(appNumber);
    }

    public static String getAppNumberById(String appId) {
        DynamicObject app = app("id", appId);
        return app == null ? null : app.getString("number");
    }

    public static List<AppInfo> getAllAppInfos() {
        return Query.load("bos_devportal_bizapp", null, "number").stream().map(AppMetadataCache::info).collect(Collectors.toList());
    }
}
