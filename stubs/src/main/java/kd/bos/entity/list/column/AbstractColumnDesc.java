// Stand-in for the Kingdee Cosmic platform: what a list column shows: its field key.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    public abstract String getKey();

    public String getFieldKey() {
        return getKey();
    }
}
