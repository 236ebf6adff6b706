/*
 * Mutable row of one permission-setting group: its items in insertion order and a
 * default-permission flag that starts false.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限设置的一行（一个分组）：其各项，及按此行设置时默认是否有权
 */
public class AuthSetRowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is final but the list is not; items are added through getDetails().
     */
    private final List<AuthSetDetailBean> details = new ArrayList<>();

    private boolean hasPerm;

    public List<AuthSetDetailBean> getDetails() {
        return details;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }
}
