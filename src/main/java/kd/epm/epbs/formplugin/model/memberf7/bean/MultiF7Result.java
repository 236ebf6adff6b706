/*
 * Serializable result of a multi-member picker that also implements ISupportGZip. It holds the
 * view id and number the chosen members belong to and the chosen members themselves. toString
 * builds a comma-separated display text from the members' names and scopes.
 */
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.ISupportGZip;

import org.apache.commons.collections4.CollectionUtils;

public class MultiF7Result  implements Serializable, ISupportGZip {
    private static final long serialVersionUID = 1L;
    /**
     * 视图id
     */
    private Long viewId;

    private String viewNumber;
    /**
     * 已选择的成员
     */
    private List<EpbsSelectedMember> selectedMemberList;

    public MultiF7Result(Long viewId) {
        this.viewId = viewId;
    }

    public MultiF7Result(Long viewId, String viewNumber) {
        this.viewId = viewId;
        this.viewNumber = viewNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public List<EpbsSelectedMember> getSelectedMemberList() {
        return selectedMemberList;
    }

    public void setSelectedMemberList(List<EpbsSelectedMember> selectedMemberList) {
        this.selectedMemberList = selectedMemberList;
    }

    @Override
    public String toString() {
        // A null or empty member list gives "". Otherwise members "A" with the ONLY scope and "B"
        // with a range named "R" give "A,B" followed by the localized joining word and "R".
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(selectedMemberList)) {
            String scopeJoin = ResManager.loadKDString("的", "MultiF7Result_1", "epm-epbs-formplugin",
                    new Object[0]);
            for (EpbsSelectedMember m : selectedMemberList) {
                sb.append(m.getName());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(m.getScope());
                if (rangeEnum != RangeEnum.ONLY) {
                    sb.append(scopeJoin).append(rangeEnum.getName());
                }
                sb.append(",");
            }
            // The last append in the loop is always ",", so this removes the comma after the last
            // member.
            if (sb.lastIndexOf(",") == sb.length() - 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }
}
