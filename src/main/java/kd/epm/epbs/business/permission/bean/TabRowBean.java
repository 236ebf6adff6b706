/*
 * One row of a data-permission tab: a permission value and the member list per dimension;
 * DataRoleSaveOp.collectAssigns stores permVal as the text field perm and writes the member list
 * as JSON into rowinfo.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据权限页签的一行：各维度的成员与权限值（DataPermValEnum 各位之和）
 */
public class TabRowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long pkId;

    /**
     * Saved as text through String.valueOf, so 0 is stored as "0" rather than left empty.
     */
    private int permVal;

    private List<PermMemberBean> permMemberBeanList = new ArrayList<>();

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public int getPermVal() {
        return permVal;
    }

    public void setPermVal(int permVal) {
        this.permVal = permVal;
    }

    public List<PermMemberBean> getPermMemberBeanList() {
        return permMemberBeanList;
    }

    public void setPermMemberBeanList(List<PermMemberBean> permMemberBeanList) {
        this.permMemberBeanList = permMemberBeanList;
    }
}
