// Stand-in for the Kingdee Cosmic platform: runs an entity operation (save, delete) on records by id.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Database;
import kd.bos.standin.Query;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operationKey)) {
            for (Object pk : pks) {
                if (Database.delete(Query.type(entity), Arrays.asList(pk)) > 0) {
                    result.getSuccessPkIds().add(pk);
                } else {
                    result.addErrorInfo(pk, "数据不存在或已被删除。");
                }
            }
            return result;
        }
        throw new UnsupportedOperationException("operation " + operationKey);
    }
}
