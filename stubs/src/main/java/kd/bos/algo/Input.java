// Stand-in for the Kingdee Cosmic platform: a source of rows for a new data set.
package kd.bos.algo;

public interface Input {
    RowMeta getRowMeta();

    java.util.Collection<Object[]> getRows();
}
