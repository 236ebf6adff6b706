/*
 * Carries one transaction trace record from the multidimensional store, together with the business
 * operation matched to it. The store fields are set while the trace answer is parsed.
 * TraceOpLogService then fills in the operation in place through getOpLog.
 */
package kd.epm.epbs.business.log.olap;

import java.util.Date;

import kd.epm.epbs.business.log.trace.TraceOpLog;

/**
 * 多维库的一条事务跟踪：写入某个成员组合的事务、时间、值与 traceId，及对应的业务操作日志
 */
public class TransactionTraceInfo {

    private String transactionId;
    private Date time;
    private String value;
    private Long traceId;
    /** 所属成员组合的序号 */
    private int groupIndex;
    /**
     * The field is final and created with the record, so getOpLog never returns null and callers
     * fill it rather than replace it.
     */
    private final TraceOpLog opLog = new TraceOpLog();

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public TraceOpLog getOpLog() {
        return opLog;
    }
}
