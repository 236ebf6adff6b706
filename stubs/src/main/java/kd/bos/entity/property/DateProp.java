// Stand-in for the Kingdee Cosmic platform: a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    /** a date field added at run time; its name is set after */
    public DateProp() {
        super(null, "date");
    }
}
