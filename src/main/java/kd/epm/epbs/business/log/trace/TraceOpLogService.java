/*
 * Joins transaction trace records with the business operation log by trace id, filters them by
 * user and operation type, and reads the operation log of a single trace id. Numeric trace ids
 * from the store are turned into hex strings with TraceIdUtil so that they match the stored
 * traceid column.
 */
package kd.epm.epbs.business.log.trace;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

/**
 * 业务操作跟踪日志（epbs_traceoplog）：写入多维库的业务操作，以其 traceid（十六进制）对应多维库事务跟踪的 traceId
 */
public class TraceOpLogService {

    private static final String ENTITY = "epbs_traceoplog";
    /**
     * The class has no instance fields, so one shared instance serves every caller.
     */
    private static final TraceOpLogService INSTANCE = new TraceOpLogService();

    public static TraceOpLogService getInstance() {
        return INSTANCE;
    }

    /**
     * 给事务跟踪填上业务操作（用户、操作类型、操作对象），去掉不是所选用户或所选操作类型（逗号分隔）的
     */
    public void fillTracemsg(List<TransactionTraceInfo> infos, List<Long> userIds, String opTypes) {
        // Collects the distinct hex ids of records that have a trace id; records without one are
        // left unmatched.
        List<String> traceIds = infos.stream().filter(i -> i.getTraceId() != null)
                .map(i -> TraceIdUtil.idToHex(i.getTraceId())).distinct().collect(Collectors.toList());
        // When two log rows share a trace id, the first one returned wins.
        Map<String, DynamicObject> opLogs = QueryServiceHelper.query(ENTITY, "traceid,user,user.name username,optype,optarget,optargetnum",
                        new QFilter("traceid", "in", traceIds).toArray()).stream()
                .collect(Collectors.toMap(o -> o.getString("traceid"), Function.identity(), (a, b) -> a));
        // Null types means no type filter; for example, "save,import" keeps only those two types,
        // compared exactly without trimming.
        List<String> types = StringUtils.isEmpty(opTypes) ? null : Arrays.asList(opTypes.split(","));
        // Removes records in place from the caller's list, so infos must be mutable.
        infos.removeIf(info -> {
            DynamicObject opLog = info.getTraceId() == null ? null : opLogs.get(TraceIdUtil.idToHex(info.getTraceId()));
            if (opLog != null) {
                info.getOpLog().setUsername(opLog.getString("username"));
                info.getOpLog().setOptype(opLog.getString("optype"));
                info.getOpLog().setOptarget(opLog.getString("optarget"));
                info.getOpLog().setOptargetnum(opLog.getString("optargetnum"));
            }
            // When a user filter is given, a record with no matching log row is dropped; a null or
            // empty user list keeps every record on this test.
            boolean userOut = userIds != null && !userIds.isEmpty() && (opLog == null || !userIds.contains(opLog.getLong("user")));
            // The same rule applies to types: with a filter set, unmatched records and records
            // whose optype is not listed are dropped.
            boolean typeOut = types != null && (opLog == null || !types.contains(opLog.getString("optype")));
            return userOut || typeOut;
        });
    }

    /** 某 traceid 的业务操作：操作名称、时间、描述与细节 */
    public DynamicObjectCollection queryTraceOpLogByTraceid(String traceid) {
        return QueryServiceHelper.query(ENTITY, "opname,opdate,traceid,opdesc,detail", new QFilter("traceid", "=", traceid).toArray());
    }
}
