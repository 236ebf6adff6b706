// Stand-in for the Kingdee Cosmic platform: a check-box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, "boolean");
    }
}
