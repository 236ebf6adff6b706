// Stand-in for the Kingdee Cosmic platform: a list column, the source of its cells' PackageDataEvent.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
