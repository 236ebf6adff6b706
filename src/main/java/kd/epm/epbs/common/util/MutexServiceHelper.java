/*
 * Guards a record operation with the platform DataMutex. requestMutex tries to take the lock and
 * returns an empty Optional on success, or a localized message naming the user who holds it. The
 * same pkId, entity number and operation key must later be passed to release so that the same lock
 * is freed.
 */
package kd.epm.epbs.common.util;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据互斥：一条记录的一种操作同时只由一个用户进行
 */
public class MutexServiceHelper {

    /**
     * 申请互斥；已被其他用户占用时返回提示
     */
    public static Optional<String> requestMutex(String pkId, String entityNumber, String operationKey) {
        DataMutex mutex = DataMutex.create();
        // require returns true when this caller obtained the lock, so no message is produced.
        if (mutex.require(pkId, entityNumber, operationKey)) {
            return Optional.empty();
        }
        String userId = mutex.getLockUserId(pkId, entityNumber, operationKey);
        // The holder's id is turned into a display name through bos_user. If that user record is
        // missing, the raw id string is shown instead.
        DynamicObject user = userId == null ? null : QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", Long.valueOf(userId)).toArray());
        return Optional.of(String.format(ResManager.loadKDString("数据正在被用户“%s”修改，当前只能查看。", "MutexServiceHelper_1", "epm-epbs-common", new Object[0]),
                user == null ? userId : user.getString("name")));
    }

    /** 释放互斥 */
    public static void release(String pkId, String entityNumber, String operationKey) {
        // A new DataMutex handle is created here, so the lock is identified only by the three keys
        // and not by the handle that required it.
        DataMutex.create().release(pkId, entityNumber, operationKey);
    }
}
