// Stand-in for the Kingdee Cosmic platform: a radio in the designer's metadata: the group it belongs to and the value it stands for.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {
    private String group;
    private String items;

    public void setGroup(String group) {
        this.group = group;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }
}
