// Stand-in for the Kingdee Cosmic platform: a column of a list grid.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    /** 0 hides the column; any other value shows it. */
    void setVisible(int visible);

    /** whether the column's values are links that open the record */
    void setHyperlink(boolean hyperlink);
}
