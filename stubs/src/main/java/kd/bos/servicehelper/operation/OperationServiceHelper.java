// Stand-in for the Kingdee Cosmic platform: runs an entity operation on records: save, delete, addnew (nothing to do on the
// server), enable and disable (the enable field), move_up and move_down (swap the order, dseq, with the neighbour under the same parent).
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Database;
import kd.bos.standin.Query;

public class OperationServiceHelper {

    /**
     * The option is never read in this stub, and no operation plugins or validators run, as they
     * do on the platform.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject record = Database.load(Query.type(entity), pk);
            if (record == null && !"addnew".equals(operationKey)) {
                result.addErrorInfo(pk, "数据不存在或已被删除。");
                continue;
            }
            switch (operationKey) {
                case "delete":
                    Database.delete(Query.type(entity), Arrays.asList(pk));
                    break;
                case "addnew":
                    break;
                case "enable":
                case "disable":
                    record.set("enable", "enable".equals(operationKey));
                    Database.save(record);
                    break;
                case "move_up":
                case "move_down":
                    if (!move(entity, record, "move_up".equals(operationKey))) {
                        result.addErrorInfo(pk, "move_up".equals(operationKey) ? "已是第一个，不能上移。" : "已是最后一个，不能下移。");
                        continue;
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("operation " + operationKey);
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            return executeOperate(operationKey, entity, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray(), option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(Database.save(object));
        }
        return result;
    }

    private static boolean move(String entity, DynamicObject record, boolean up) {
        List<DynamicObject> siblings = Query.load(entity, new QFilter("parent", "=", record.getLong("parent")).toArray(), "dseq,id");
        int at = 0;
        while (at < siblings.size() && siblings.get(at).getLong("id") != record.getLong("id")) {
            at++;
        }
        int other = up ? at - 1 : at + 1;
        if (at >= siblings.size() || other < 0 || other >= siblings.size()) {
            return false;
        }
        DynamicObject neighbour = siblings.get(other);
        int seq = record.getInt("dseq");
        int neighbourSeq = neighbour.getInt("dseq");
        record.set("dseq", neighbourSeq == seq ? (up ? seq - 1 : seq + 1) : neighbourSeq);
        neighbour.set("dseq", seq);
        Database.save(record);
        Database.save(neighbour);
        return true;
    }
}
