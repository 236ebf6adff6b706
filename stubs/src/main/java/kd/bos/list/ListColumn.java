// Stand-in for the Kingdee Cosmic platform: a column of a list grid over a field of the entity.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        setListFieldKey(listFieldKey);
    }
}
