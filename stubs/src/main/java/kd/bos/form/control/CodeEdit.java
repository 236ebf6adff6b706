// Stand-in for the Kingdee Cosmic platform: a code editor; its text is the form's value of the same key.
package kd.bos.form.control;

public class CodeEdit extends Control {

    public void setText(String text) {
        getView().getModel().setValue(getKey(), text);
    }

    public String getText() {
        return (String) getView().getModel().getValue(getKey());
    }
}
