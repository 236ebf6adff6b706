package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * 操作结果：返回给调用方的数据
 */
public class EpbsOperationResult<T> implements Serializable {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
