// Stand-in for the Kingdee Cosmic platform: the open style of a form.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private StyleCss inlineStyleCss;
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
