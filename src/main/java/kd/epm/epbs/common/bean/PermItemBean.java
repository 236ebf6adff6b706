/*
 * Immutable, serializable link from a button to the permission item id it checks and the form
 * against which that check runs; PermItemListRegister builds these from application configuration.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * 按钮对应的权限项：权限项id与校验的业务对象
 */
public class PermItemBean implements Serializable {

    private final String permItemId;

    private final String tarFormId;

    public PermItemBean(String permItemId, String tarFormId) {
        this.permItemId = permItemId;
        this.tarFormId = tarFormId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getTarFormId() {
        return tarFormId;
    }
}
