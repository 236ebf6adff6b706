// Stand-in for the Kingdee Cosmic platform: a date or date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    /** a date-time field added at run time; its name is set after */
    public DateTimeProp() {
        this(null, "datetime");
    }

    public DateTimeProp(String name, String fieldType) {
        super(name, fieldType);
    }
}
