// Stand-in for the Kingdee Cosmic platform: a control that shows tips.
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {
    void addTips(Tips tips);
}
