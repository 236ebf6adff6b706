// Stand-in for the Kingdee Cosmic platform: the inline size of an opened form.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String height;
    private String width;

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
