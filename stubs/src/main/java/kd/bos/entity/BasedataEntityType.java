// Stand-in for the Kingdee Cosmic platform: the type of a basic-data entity (kind "base").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /** the number field */
    public String getBillNo() {
        return "number";
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
