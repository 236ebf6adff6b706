/*
 * Serializable snapshot of a dimension type row. It holds the type's identifiers, app number, the
 * entities that store its members and a view-display flag. The member-tree form falls back to the
 * member-tree entity when no form is configured.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度类型：它的成员存于哪些实体（成员树、成员表单、基础成员）
 */
public class DimTypeBean implements Serializable {

    private final long id;

    private final String number;

    private final String name;

    private final String shortNumber;

    private final String type;

    private final String appNumber;

    private final String memberTreemodel;

    private final String memberTreeFrom;

    private final String baseMemberModel;

    /**
     * Read from the "isshowview" field.
     */
    private final boolean showView;

    public DimTypeBean(DynamicObject dimType) {
        this.id = dimType.getLong("id");
        this.number = dimType.getString("number");
        this.name = dimType.getString("name");
        this.shortNumber = dimType.getString("shortnumber");
        this.type = dimType.getString("type");
        this.appNumber = dimType.getString("appnumber");
        this.memberTreemodel = dimType.getString("membertreemodel");
        this.memberTreeFrom = dimType.getString("membertreefrom");
        this.baseMemberModel = dimType.getString("basemembermodel");
        this.showView = dimType.getBoolean("isshowview");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the raw name string read from the row.
     */
    public String getNameString() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getType() {
        return type;
    }

    public String getAppNumber() {
        return appNumber;
    }

    /** 成员树实体 */
    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** 新增成员的表单：未指定时为成员树实体的表单 */
    public String getMemberTreeFrom() {
        // A null or empty form falls back to the member-tree entity; for example, if no form is
        // set and the tree entity is X, then X is returned.
        return memberTreeFrom == null || memberTreeFrom.isEmpty() ? memberTreemodel : memberTreeFrom;
    }

    /** 基础成员实体 */
    public String getBaseMemberModel() {
        return baseMemberModel;
    }

    public boolean isShowView() {
        return showView;
    }
}
