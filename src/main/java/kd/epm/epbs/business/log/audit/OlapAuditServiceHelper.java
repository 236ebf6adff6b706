/*
 * Reads whether a system has cube audit logging switched on, and searches the stored audit
 * entries. search builds a database filter from the system, cube, time range, users and operation
 * types. It then filters by dimension members in memory, sorts newest first, and cuts out one
 * page, converting each row with toBill. Member filtering and paging happen after every matching
 * row is loaded.
 */
package kd.epm.epbs.business.log.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.bean.Page;

/**
 * 多维库审计日志：体系开启审计（参数 EPM001 的 opendatalog）后，写入多维库的每个单元格记一条审计日志
 * （epbs_olapauditlog）；按条件分页查询
 */
public class OlapAuditServiceHelper {

    private static final String ENTITY = "epbs_olapauditlog";
    private static final String AUDIT_PARAM = "EPM001";
    private static final String OPEN_DATALOG = "opendatalog";

    /** 体系是否开启了审计日志 */
    public static boolean isOpenAudit(long modelId) {
        // The setting can be stored as a JSON object or as a plain flag, and both forms are
        // accepted.
        String value = ParamSettingServiceHelper.getString(modelId, AUDIT_PARAM);
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        if (value.trim().startsWith("{")) {
            return JSON.parseObject(value).getBooleanValue(OPEN_DATALOG);
        }
        // A plain value counts as on when it is "1" or "true" in any letter case; anything else is
        // off.
        return "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
    }

    /**
     * 时间范围内、所选用户与操作类型、所选维度成员的审计日志，按操作时间倒序，取第 pageIndex 页（从1起）
     */
    public static Page<AuditLogBill> search(AuditLogQueryParam param, int pageIndex, int pageSize) {
        QFilter filter = new QFilter("modelid", "=", param.getModelId());
        if (StringUtils.isNotEmpty(param.getCubeNumber())) {
            filter.and("cubenumber", "=", param.getCubeNumber());
        }
        // Both ends of the time range are inclusive.
        filter.and("operatetime", ">=", param.getStartTime());
        filter.and("operatetime", "<=", param.getEndTime());
        if (param.getUserIds() != null && param.getUserIds().length > 0) {
            filter.and("user", "in", Arrays.asList(param.getUserIds()));
        }
        if (StringUtils.isNotEmpty(param.getTransactionTag())) {
            // The comma-separated tag becomes an in-list. For example, "a,b" matches operation
            // type a or b.
            filter.and("operatetype", "in", Arrays.asList(param.getTransactionTag().split(",")));
        }
        List<DynamicObject> rows = Arrays.stream(BusinessDataServiceHelper.load(ENTITY,
                        "eventid,user,ip,operatetype,transactiontype,operatetime,newvalue,dimmembers", filter.toArray()))
                .filter(row -> inMembers(row, param.getDimMemberMap()))
                .sorted((a, b) -> b.getDate("operatetime").compareTo(a.getDate("operatetime")))
                .collect(Collectors.toList());
        // A page size of zero or less returns all rows as one page.
        int size = pageSize > 0 ? pageSize : rows.size();
        // Pages count from 1, and a page index below 1 is treated as 1. For example, with 45 rows,
        // page 3 and size 20, this starts at 40 and returns 5 rows; past the end it starts at 45
        // and returns none.
        int from = Math.min(Math.max(pageIndex - 1, 0) * size, rows.size());
        List<AuditLogBill> records = new ArrayList<>();
        for (DynamicObject row : rows.subList(from, Math.min(from + size, rows.size()))) {
            records.add(toBill(row));
        }
        // The total is the number of rows after member filtering, not the size of this page.
        return new Page<>(records, rows.size(), size);
    }

    /** 日志写入的成员在每个所选维度的所选成员中 */
    private static boolean inMembers(DynamicObject row, Map<String, Set<String>> dimMemberMap) {
        if (dimMemberMap == null || dimMemberMap.isEmpty()) {
            return true;
        }
        JSONObject members = dimMembers(row);
        // A dimension with a null or empty member set adds no restriction. The lookup uses the key
        // exactly as it appears in the stored member JSON.
        return dimMemberMap.entrySet().stream()
                .allMatch(e -> e.getValue() == null || e.getValue().isEmpty() || e.getValue().contains(members.getString(e.getKey())));
    }

    private static JSONObject dimMembers(DynamicObject row) {
        String text = row.getString("dimmembers");
        // An empty member text is read as an empty object, so a filter on any dimension with
        // members then rejects the row.
        return StringUtils.isEmpty(text) ? new JSONObject() : JSON.parseObject(text);
    }

    private static AuditLogBill toBill(DynamicObject row) {
        AuditLogBill bill = new AuditLogBill();
        bill.setEventId(row.getString("eventid"));
        bill.setUserDy(row.getDynamicObject("user"));
        bill.setIp(row.getString("ip"));
        bill.setOperateType(row.getString("operatetype"));
        bill.setTransactionType(row.getString("transactiontype"));
        bill.setOperateTime(row.getDate("operatetime"));
        bill.setNewValue(row.getString("newvalue"));
        Map<String, String> dimMembers = new HashMap<>();
        // Keys are lower-cased with the root locale, so the result does not depend on the server's
        // language settings.
        dimMembers(row).forEach((dim, member) -> dimMembers.put(dim.toLowerCase(Locale.ROOT), String.valueOf(member)));
        bill.setDimMemberToDojMap(dimMembers);
        return bill;
    }
}
