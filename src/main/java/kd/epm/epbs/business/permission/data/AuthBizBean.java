/*
 * Groups one authorization mode's settings: its identity (authbiz, number, name and the entity its
 * rows pick from) plus rows keyed by group id. AuthSetUtils.queryAuthSets builds these from saved
 * epbs_auth_set records by calling addData once per entry, and AuthSetSaveOp.genDys turns each
 * back into one record whose entries follow the map's order.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一种授权方式（权限设置界面的一个标签页）：授权方式标识、编码、名称、选择其数据的实体、类型，及其各行（分组 → 行）
 */
public class AuthBizBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 授权方式标识：固定标签页（AuthTypeTabEnum）的标识，或业务类型（epbs_auth_bizset）的 id */
    private final long authbiz;

    private final String number;

    private final String name;

    /** 选择行数据的实体 */
    private final String entityNumber;

    /** 业务类型的类型（多选，如 ,1,3,） */
    private String type;

    private int authType;

    /**
     * LinkedHashMap keeps groups in first-added order, which genDys relies on when numbering entry
     * seq.
     */
    private final Map<Long, AuthSetRowBean> datas = new LinkedHashMap<>();

    public AuthBizBean(long authbiz, String number, String name, String entityNumber) {
        this.authbiz = authbiz;
        this.number = number;
        this.name = name;
        this.entityNumber = entityNumber;
    }

    public long getAuthbiz() {
        return authbiz;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public Map<Long, AuthSetRowBean> getDatas() {
        return datas;
    }

    /** 向分组 groupId 的行添加一项 */
    public void addData(Long groupId, AuthSetDetailBean detail, boolean hasPerm) {
        // The first detail for a group creates its row; later details for the same group append to
        // it.
        AuthSetRowBean row = datas.computeIfAbsent(groupId, k -> new AuthSetRowBean());
        row.getDetails().add(detail);
        // Overwritten on every add, so the row keeps the flag of the last detail added.
        row.setHasPerm(hasPerm);
    }
}
