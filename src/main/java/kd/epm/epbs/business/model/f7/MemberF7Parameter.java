/*
 * Serializable parameter for the model dimension member picker. It extends the shared member F7
 * parameter with whether the dimension can be switched, which views may be chosen, and the members
 * already chosen in each dimension. It holds plain getters and setters, and both lists stay null
 * until set.
 */
package kd.epm.epbs.business.model.f7;

import java.util.List;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/**
 * 体系维度成员F7 的参数：可选维度、限定视图与多维度的已选成员
 */
public class MemberF7Parameter extends AbstractMemberF7Parameter {

    private static final long serialVersionUID = 1L;

    /** 界面上可切换维度 */
    private boolean enableDimension;

    /** 可选的视图 */
    private List<Long> viewFilterList;

    /** 各维度的已选成员 */
    private List<SelectedDimMember> selectedDimMemberList;

    public boolean isEnableDimension() {
        return enableDimension;
    }

    public void setEnableDimension(boolean enableDimension) {
        this.enableDimension = enableDimension;
    }

    public List<Long> getViewFilterList() {
        return viewFilterList;
    }

    public void setViewFilterList(List<Long> viewFilterList) {
        this.viewFilterList = viewFilterList;
    }

    public List<SelectedDimMember> getSelectedDimMemberList() {
        return selectedDimMemberList;
    }

    public void setSelectedDimMemberList(List<SelectedDimMember> selectedDimMemberList) {
        this.selectedDimMemberList = selectedDimMemberList;
    }
}
