// Stand-in for the Kingdee Cosmic platform: a text field, which may be a password.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private boolean password;

    /** a text field added at run time; its name is set after */
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, "text");
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
