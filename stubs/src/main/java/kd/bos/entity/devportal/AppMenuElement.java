// Stand-in for the Kingdee Cosmic platform: a menu of an app, the form it opens.
package kd.bos.entity.devportal;

public class AppMenuElement {
    private final String formNumber;

    public AppMenuElement(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormNumber() {
        return formNumber;
    }
}
