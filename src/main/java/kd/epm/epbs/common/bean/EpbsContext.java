/*
 * Immutable IContext that carries an operation key and a payload of any type, both set at
 * construction; the data object is stored as the reference passed in.
 */
package kd.epm.epbs.common.bean;

/**
 * 页面间消息的实现
 */
public class EpbsContext<T> implements IContext<T> {

    private static final long serialVersionUID = 1L;

    private final String opKey;

    private final T data;

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public T getData() {
        return data;
    }
}
