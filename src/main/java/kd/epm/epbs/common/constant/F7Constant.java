package kd.epm.epbs.common.constant;

/**
 * 成员F7 常量
 */
public class F7Constant {

    /**
     * 视图选择控件
     */
    public static final String F7_VIEW_SHOW = "view";
}
