// Stand-in for the Kingdee Cosmic platform: the features of a field, as bits.
package kd.bos.entity;

public enum FeatureOption {
    Exportable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
