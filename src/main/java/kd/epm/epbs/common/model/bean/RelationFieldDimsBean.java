/*
 * Immutable copy of one saved member range: the member id, the view id read through the view
 * reference, and the scope string.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关系模型字段已保存的成员范围（epbs_relationmodelentity.dimmembers）：成员、视图与范围
 */
public class RelationFieldDimsBean implements Serializable {

    private final Long memberId;

    private final Long viewId;

    private final String scope;

    public RelationFieldDimsBean(DynamicObject dimMember) {
        this.memberId = dimMember.getLong("memberid");
        // The dotted key reads the id of the referenced view from the same row.
        this.viewId = dimMember.getLong("view.id");
        this.scope = dimMember.getString("scope");
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getScope() {
        return scope;
    }
}
