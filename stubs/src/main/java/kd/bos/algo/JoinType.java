// Stand-in for the Kingdee Cosmic platform: how two data sets are joined.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
