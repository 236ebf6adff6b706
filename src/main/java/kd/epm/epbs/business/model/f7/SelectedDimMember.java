/*
 * Serializable bean naming one chosen member by dimension id and member id, with an Integer scope;
 * the no-arg constructor leaves all three null.
 */
package kd.epm.epbs.business.model.f7;

import java.io.Serializable;

/**
 * 某维度的一个已选成员及其范围
 */
public class SelectedDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed types let each field be absent, unlike SelectedPeriod, whose primitive fields default
     * to 0.
     */
    private Long dimId;

    private Long memberId;

    private Integer scope;

    public SelectedDimMember() {
    }

    public SelectedDimMember(Long dimId, Long memberId, Integer scope) {
        this.dimId = dimId;
        this.memberId = memberId;
        this.scope = scope;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }
}
