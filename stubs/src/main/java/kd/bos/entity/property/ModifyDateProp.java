// Stand-in for the Kingdee Cosmic platform: the modify-time field of an entity (metadata type modifydate, kept as a datetime).
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp(String name) {
        super(name, "datetime");
    }
}
