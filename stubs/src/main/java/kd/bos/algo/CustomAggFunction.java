// Stand-in for the Kingdee Cosmic platform: an aggregate the code defines: a start value, each value added, the result.
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
    private final String name;
    private final DataType dataType;

    protected CustomAggFunction(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue, T aggValue2);

    public abstract Object getResult(T aggValue);
}
