// Stand-in for the Kingdee Cosmic platform: a long-integer field (and a long primary key).
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, "long");
    }
}
