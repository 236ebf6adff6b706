// Stand-in for the Kingdee Cosmic platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    /** an integer field added at run time; its name is set after */
    public IntegerProp() {
        super(null, "integer");
    }
}
