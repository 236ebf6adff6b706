/*
 * Immutable copy of one member-tree row, with its parent id and, optionally, the base member that
 * the row points at.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员（成员树上的一行）与它的基础成员
 */
public class MemberBean implements Serializable {

    private final long id;

    private final String number;

    private final String name;

    private final String showNumber;

    private final long parentId;

    private final BaseMemberBean baseMemberBean;

    /**
     * baseMemberBean may be null. EpbsMemberCache passes one only for period dimensions whose row
     * has a member property.
     */
    public MemberBean(DynamicObject member, BaseMemberBean baseMemberBean) {
        this.id = member.getLong("id");
        this.number = member.getString("number");
        this.name = member.getString("name");
        this.showNumber = member.getString("shownumber");
        this.parentId = member.getLong("parent");
        this.baseMemberBean = baseMemberBean;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /**
     * Id of the parent row in the same member tree, read from the parent property.
     */
    public long getParentId() {
        return parentId;
    }

    public BaseMemberBean getBaseMemberBean() {
        return baseMemberBean;
    }
}
