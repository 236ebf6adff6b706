/*
 * Immutable copy of a dimension view or view group row, as read by EpbsModelCache.getViewById.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;

/**
 * 维度视图或视图组
 */
public class ViewBean implements Serializable {

    private final long id;

    private final String number;

    private final String name;

    private final long dimensionId;

    private final long groupId;

    /**
     * True for a view group row. getDefaultView in EpbsModelCache only picks rows where this is
     * false.
     */
    private final boolean group;

    private final String periodType;

    public ViewBean(DynamicObject view) {
        this.id = view.getLong("id");
        this.number = view.getString("number");
        this.name = view.getString("name");
        this.dimensionId = view.getLong("dimension");
        // The parent column holds the id of the group that contains this view.
        this.groupId = view.getLong("parent");
        this.group = view.getBoolean("isgroup");
        this.periodType = view.getString("periodtype");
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

    public long getDimensionId() {
        return dimensionId;
    }

    /** 视图所在的视图组 */
    public Long getGroupId() {
        return groupId;
    }

    public boolean isGroup() {
        return group;
    }

    /** 期间视图的期间类型；非期间视图为 null */
    public PeriodTypeEnum getPeriodTypeEnum() {
        // The period type code is kept as a string and converted to the enum on every call.
        return PeriodTypeEnum.get(periodType);
    }
}
