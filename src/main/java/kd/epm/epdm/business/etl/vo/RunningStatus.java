/*
 * Immutable result of a start attempt: a numeric code and a message, both fixed at construction.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * 任务启动结果：200 成功，其他为失败及原因
 */
public class RunningStatus {

    private final int code;

    private final String message;

    public RunningStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
