// Stand-in for the Kingdee Cosmic platform: a date or date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String fieldType) {
        super(name, fieldType);
    }
}
