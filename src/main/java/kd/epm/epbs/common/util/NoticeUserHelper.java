/*
 * Records that the current user chose not to see the upgrade notice again for an app. It checks
 * epbs_noticeuser first, so each user and app pair is stored at most once by this method.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 升级通知：记录不再提醒的用户
 */
public class NoticeUserHelper {

    public static void saveRecord(String appNum) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("user.id", "=", userId).and("appnum", "=", appNum);
        // An existing record for this user and app ends the call, which makes repeated calls add
        // nothing.
        if (QueryServiceHelper.exists("epbs_noticeuser", filter.toArray())) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epbs_noticeuser");
        // The user field is filled by loading the full bos_user object for the current user id.
        record.set("user", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        record.set("appnum", appNum);
        record.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
