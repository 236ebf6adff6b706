/*
 * Message passed between pages: an operation key plus a typed, serializable payload.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * 页面间消息：操作标识与数据
 */
public interface IContext<T> extends Serializable {

    String getOpKey();

    T getData();
}
