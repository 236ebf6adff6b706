/*
 * Holds one audit log entry as read back by OlapAuditServiceHelper: event, user, client IP,
 * operation, time, written value, and the dimension members of the cell written.
 */
package kd.epm.epbs.business.log.audit;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一条审计日志：事件、用户、IP、操作、时间、新值与写入的维度成员
 */
public class AuditLogBill {

    private String eventId;
    /**
     * User reference taken from the log row as an object, not just its id.
     */
    private DynamicObject userDy;
    private String ip;
    private String operateType;
    private String transactionType;
    private Date operateTime;
    /**
     * The written value is kept as text.
     */
    private String newValue;
    /** 维度（小写编码）-> 成员 */
    private Map<String, String> dimMemberToDojMap;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Map<String, String> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }

    public void setDimMemberToDojMap(Map<String, String> dimMemberToDojMap) {
        this.dimMemberToDojMap = dimMemberToDojMap;
    }
}
