/*
 * Holds one second-level tab of a data role's right-hand panel: the ids that place it (auth type,
 * business set, group, model, left-tree node), the permission-setting row describing its dimension
 * combination, and the rows assigned under it. DataRoleSaveOp.collectAssigns reads bizId, groupId
 * and every TabRowBean of each cached tab and writes one epbs_dataperm_assign record per row, so
 * these values become that record's authbiz and authgroup.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.permission.data.AuthSetRowBean;

/**
 * 数据角色右侧的一个二级页签：体系、左树节点、权限类型下一个授权分组（授权设置的一行）的维度组合与分配的行
 */
public class TabManagerBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int authType;

    /** 授权类型 epbs_auth_bizset 的id */
    private long bizId;

    /** 授权分组：授权设置的一行 */
    private long groupId;

    private String name;

    private long modelId;

    /** 左树节点（体系或业务体系）的id */
    private long bizModelId;

    /**
     * Starts as an empty row so its details can be read before setAuthSetRowBean replaces it.
     */
    private AuthSetRowBean authSetRowBean = new AuthSetRowBean();

    /**
     * Each entry becomes one saved data-permission record; an empty list saves nothing for this
     * tab.
     */
    private List<TabRowBean> tabRowBeans = new ArrayList<>();

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    public void setAuthSetRowBean(AuthSetRowBean authSetRowBean) {
        this.authSetRowBean = authSetRowBean;
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    public void setTabRowBeans(List<TabRowBean> tabRowBeans) {
        this.tabRowBeans = tabRowBeans;
    }

    /** 二级页签的标识 */
    public String getTabKey() {
        // The key depends only on groupId, e.g. groupId 12 gives "group12", so two beans with the
        // same group share one key.
        return "group" + groupId;
    }
}
