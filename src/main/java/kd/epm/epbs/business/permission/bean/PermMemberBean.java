/*
 * Holds one dimension member in a data permission row, along with display values. getInfoDim packs
 * the record id, member id and view id into one hidden string joined by a full-width ampersand,
 * and setInfoDim parses that string back.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

/**
 * 数据权限一行里一个维度的成员：成员、编码、名称、范围、视图，及分录上的隐藏信息（记录id＆成员id＆视图id）
 */
public class PermMemberBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A full-width character that has no special meaning in a regular expression, so String.split
     * uses it literally.
     */
    public static final String SPLIT = "＆";

    private long pkId;

    private String memberid;

    private String dimnumber;

    private String name;

    private int scope;

    private String viewId;

    private String viewName;

    private String[] disableFields;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String[] getDisableFields() {
        return disableFields;
    }

    public void setDisableFields(String[] disableFields) {
        this.disableFields = disableFields;
    }

    /** 分录上的隐藏信息：记录id＆成员id＆视图id；未选成员时为空 */
    public String getInfoDim() {
        // Without a member nothing is written, even when pkId or viewId is set.
        if (memberid == null || memberid.isEmpty()) {
            return null;
        }
        // For example, pkId 12, memberid "m1" and a null viewId give "12＆m1＆".
        return pkId + SPLIT + memberid + SPLIT + (viewId == null ? "" : viewId);
    }

    /** 由分录上的隐藏信息读回记录id、成员id与视图id */
    public void setInfoDim(String info) {
        // Null or empty input leaves every field unchanged.
        if (info == null || info.isEmpty()) {
            return;
        }
        // The limit -1 keeps trailing empty parts, so "12＆m1＆" yields three parts. A non-numeric
        // first part throws NumberFormatException, and an empty one gives pkId 0.
        String[] split = info.split(SPLIT, -1);
        pkId = split[0].isEmpty() ? 0L : Long.parseLong(split[0]);
        memberid = split.length > 1 ? split[1] : null;
        // An empty view part becomes null, matching how getInfoDim writes a null view id.
        viewId = split.length > 2 && !split[2].isEmpty() ? split[2] : null;
    }
}
