/*
 * Settings for saving dimension members, read by MemberExcelImportHandler: model cache, dimension
 * number, member tree and member entity names, view id and save mode. All are fixed at
 * construction except the save mode.
 */
package kd.epm.epbs.business.model.view.context;

import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * 保存维度成员的上下文：体系、维度、成员实体、视图与保存方式
 */
public class SaveMemberContext {

    private final EpbsModelCache modelCache;

    private final String dimensionNumber;

    private final String memberTreeModel;

    private final String memberModel;

    private final long viewId;

    /**
     * ADD unless set otherwise; set ADD_AND_UPDATE before running the import so existing codes are
     * updated instead of rejected.
     */
    private MemberOperEnum operationType = MemberOperEnum.ADD;

    public SaveMemberContext(EpbsModelCache modelCache, String dimensionNumber, String memberTreeModel, String memberModel, Long viewId) {
        this.modelCache = modelCache;
        this.dimensionNumber = dimensionNumber;
        this.memberTreeModel = memberTreeModel;
        this.memberModel = memberModel;
        // A null view id becomes 0, so getViewId returns a primitive and needs no null check.
        this.viewId = viewId == null ? 0L : viewId;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /** 成员树实体 */
    public String getMemberTreeModel() {
        return memberTreeModel;
    }

    /** 成员实体 */
    public String getMemberModel() {
        return memberModel;
    }

    public long getViewId() {
        return viewId;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }
}
