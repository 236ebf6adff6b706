/*
 * Serializable result with a success flag, a message and an optional typed payload; the
 * no-argument form starts as success with no message or data.
 */
package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * 操作结果：是否成功（默认成功）、提示信息与返回给调用方的数据
 */
public class EpbsOperationResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String msg;

    /**
     * Serializing the result also serializes this payload, so it has to be Serializable as well.
     */
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this(success, msg);
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
