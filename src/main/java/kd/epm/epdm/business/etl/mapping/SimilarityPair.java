/*
 * Immutable holder of one matched key/value pair and its match ratio; all three fields are final
 * and set only by the constructor.
 */
package kd.epm.epdm.business.etl.mapping;

/**
 * 相似匹配的一对（目标、源）与匹配度
 */
public class SimilarityPair<K, V> {

    private final K key;
    private final V value;
    private final double matchRatio;

    public SimilarityPair(K key, V value, double matchRatio) {
        this.key = key;
        this.value = value;
        this.matchRatio = matchRatio;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public double getMatchRatio() {
        return matchRatio;
    }
}
